package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * current holds motion settings or the button mapping, depending on the constructor. It is
 * volatile so other threads see replacements.
 */
public final class MouseSettingsStore {
    public final MouseSettingsStore2 store;
    public volatile Object current;

    public MouseSettingsStore(MouseSettingsStore2 store) {
        this.store = store;
        this.current = store.loadMotionSettings();
    }

    /**
     * Revisions start at 1. Zero or a negative value is rejected before comparing.
     */
    public static void checkSettingsRevision(long expectedRevision, MouseMotionSettings body) throws ExternalMouseMotionSettingsManager$SettingsException {
        if (expectedRevision <= 0L) {
            throw new ExternalMouseMotionSettingsManager$SettingsException("INVALID_ARGUMENT", "expectedRevision 无效");
        }
        if (expectedRevision != body.revision) {
            throw new ExternalMouseMotionSettingsManager$SettingsException("REVISION_CONFLICT", "设置已被其他客户端修改");
        }
    }

    public static void checkMappingRevision(long expectedRevision, ButtonMappingConfig body) throws MouseButtonMappingManager$MappingException {
        if (expectedRevision <= 0L) {
            throw new MouseButtonMappingManager$MappingException("INVALID_ARGUMENT", "expectedRevision 无效");
        }
        if (expectedRevision != body.revision) {
            throw new MouseButtonMappingManager$MappingException("SETTINGS_CONFLICT", "设置已被其他客户端修改");
        }
    }

    public final MappingResult saveButtonMapping(ButtonMappingConfig body, LinkedHashMap<Integer, MouseButtonAction> overrides, int code) throws MouseButtonMappingManager$MappingException {
        long revision = body.revision;
        // Refusing Long.MAX_VALUE keeps revision + 1 from overflowing.
        if (revision == Long.MAX_VALUE) {
            throw new MouseButtonMappingManager$MappingException("BUTTON_MAPPING_PERSISTENCE_FAILED", "映射 revision 已耗尽");
        }
        ButtonMappingConfig next = new ButtonMappingConfig(revision + 1L, overrides);
        MouseSettingsStore2 ref = this.store;
        boolean success;
        // Writing and rereading under the store's lock keeps another save from slipping in
        // between.
        synchronized (ref) {
            Properties properties = new Properties();
            properties.setProperty("schemaVersion", Integer.toString(1));
            properties.setProperty("mappingRevision", Long.toString(revision + 1L));
            properties.setProperty("defaultsVersion", Integer.toString(1));
            for (Map.Entry<Integer, MouseButtonAction> entry : next.overrides.entrySet()) {
                // Stored as "button.<code>" with the action's enum name as the value.
                properties.setProperty("button." + entry.getKey(), entry.getValue().name());
            }
            success = ref.store.saveProperties(properties, "Acme 蓝牙鼠标按钮映射");
            if (success) {
                // 写入后重新读取，确认持久化内容一致
                ButtonMappingConfig saved = ref.loadButtonMappings();
                // Counts as saved only if the reread revision and overrides match what was
                // written.
                success = next.revision == saved.revision && next.overrides.equals(saved.overrides);
            }
        }
        if (!success) {
            throw new MouseButtonMappingManager$MappingException("BUTTON_MAPPING_PERSISTENCE_FAILED", "电视端鼠标按钮设置保存失败");
        }
        // Published only after a confirmed save. On failure an exception is thrown and current
        // stays unchanged.
        this.current = next;
        Logger.info("BtMouseButtonMap 配置更新 linuxCode=" + code + " revision=" + next.revision + " overrides=" + next.overrides.size());
        return new MappingResult(next, true);
    }

    /**
     * Does not publish anything. The caller passes the returned holder to applyMotionUpdate.
     */
    public final ShellCommandRunner saveMotionSettings(MouseMotionSettings body, double multiplier, double locale) throws ExternalMouseMotionSettingsManager$SettingsException {
        if (body.revision <= 0L) {
            throw new IllegalArgumentException("revision");
        }
        double normalizedCursor = MouseMotionSettings.normalizeMultiplier(multiplier);
        double normalizedScroll = MouseMotionSettings.normalizeMultiplier(locale);
        // Compares the normalized values. If both match, nothing is written and the holder keeps
        // the same revision with changed set to false.
        if (Double.compare(body.cursorSpeedMultiplier, normalizedCursor) == 0 && Double.compare(body.touchSpeedMultiplier, normalizedScroll) == 0) {
            return new ShellCommandRunner(body, body, false);
        }
        long revision = body.revision;
        if (revision == Long.MAX_VALUE) {
            throw new ExternalMouseMotionSettingsManager$SettingsException("PERSISTENCE_FAILED", "运动设置 revision 已耗尽");
        }
        MouseMotionSettings json = new MouseMotionSettings(revision + 1L, multiplier, locale);
        MouseSettingsStore2 ref = this.store;
        boolean params;
        synchronized (ref) {
            Properties properties = new Properties();
            properties.setProperty("schemaVersion", Integer.toString(1));
            properties.setProperty("settingsRevision", Long.toString(revision + 1L));
            properties.setProperty("defaultsVersion", Integer.toString(2));
            properties.setProperty("cursorSpeedMultiplier", Double.toString(json.cursorSpeedMultiplier));
            properties.setProperty("touchSpeedMultiplier", Double.toString(json.touchSpeedMultiplier));
            params = ref.store.saveProperties(properties, "Acme 外接鼠标运动设置");
            if (params) {
                // 写入后重新读取，确认持久化内容一致
                MouseMotionSettings saved = ref.loadMotionSettings();
                // Both multipliers and the revision must read back exactly.
                params = saved.revision == revision + 1L && Double.compare(saved.cursorSpeedMultiplier, json.cursorSpeedMultiplier) == 0 && Double.compare(saved.touchSpeedMultiplier, json.touchSpeedMultiplier) == 0;
            }
        }
        if (!params) {
            throw new ExternalMouseMotionSettingsManager$SettingsException("PERSISTENCE_FAILED", "电视端运动设置保存失败");
        }
        return new ShellCommandRunner(body, json, true);
    }

    /**
     * The holder's base revision must equal current's revision, so updates are published in the
     * order they were built. An unchanged holder is reapplied without logging.
     */
    public final synchronized void applyMotionUpdate(ShellCommandRunner mid) {
        MouseMotionSettings desired = (MouseMotionSettings) current;
        if (((MouseMotionSettings) mid.lock).revision != desired.revision) {
            throw new IllegalStateException("运动设置发布顺序失配");
        }
        current = (MouseMotionSettings) mid.process;
        if (mid.cancelled) {
            Logger.info("BtMouseMotion 配置生效 revision=" + ((MouseMotionSettings) mid.process).revision + " cursorSpeed=" + ((MouseMotionSettings) mid.process).cursorSpeedMultiplier + " touchSpeed=" + ((MouseMotionSettings) mid.process).touchSpeedMultiplier);
        }
    }

    /**
     * This overload loads the stored button mapping into current.
     */
    public MouseSettingsStore(MouseSettingsStore2 body, int params) {
        this.store = body;
        this.current = body.loadButtonMappings();
    }
}
