/*
 * Loads settings from a MouseSettingsFile into current: motion settings or button mappings,
 * depending on the constructor. A motion update takes two steps. saveMotionSettings writes the new
 * values and reads them back to verify, then returns a ShellCommandRunner holding the old
 * settings, the new settings and a changed flag. applyMotionUpdate publishes the new settings only
 * if the old ones still have current's revision. checkSettingsRevision lets callers reject edits
 * made against a stale revision.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * current holds the motion settings. It is volatile so other threads see replacements.
 */
public final class MouseSettingsStore {
    /**
     * Also serves as the lock for writing and reading back.
     */
    public final MouseSettingsFile store;
    public volatile Object current;

    public MouseSettingsStore(MouseSettingsFile store) {
        this.store = store;
        this.current = store.loadMotionSettings();
    }

    /**
     * A revision of 0 or less gives INVALID_ARGUMENT. Any mismatch, such as expected 4 against
     * stored 5, gives REVISION_CONFLICT.
     */
    public static void checkSettingsRevision(long expectedRevision, MouseMotionSettings body) throws ExternalMouseMotionSettingsManager.SettingsException {
        if (expectedRevision <= 0L) {
            throw new ExternalMouseMotionSettingsManager.SettingsException("INVALID_ARGUMENT", "expectedRevision 无效");
        }
        if (expectedRevision != body.revision) {
            throw new ExternalMouseMotionSettingsManager.SettingsException("REVISION_CONFLICT", "设置已被其他客户端修改");
        }
    }

    /**
     * The returned holder keeps the previous settings in lock, the new settings in process, and
     * whether anything changed in cancelled.
     */
    public final ShellCommandRunner saveMotionSettings(MouseMotionSettings body, double multiplier, double locale) throws ExternalMouseMotionSettingsManager.SettingsException {
        if (body.revision <= 0L) {
            throw new IllegalArgumentException("revision");
        }
        double normalizedCursor = MouseMotionSettings.normalizeMultiplier(multiplier);
        double normalizedScroll = MouseMotionSettings.normalizeMultiplier(locale);
        // If both normalized values match the current ones exactly, nothing is written, the
        // revision stays the same and the flag is false.
        if (Double.compare(body.cursorSpeedMultiplier, normalizedCursor) == 0 && Double.compare(body.touchSpeedMultiplier, normalizedScroll) == 0) {
            return new ShellCommandRunner(body, body, false);
        }
        long revision = body.revision;
        // Adding one to Long.MAX_VALUE would overflow, so the revision counts as used up.
        if (revision == Long.MAX_VALUE) {
            throw new ExternalMouseMotionSettingsManager.SettingsException("PERSISTENCE_FAILED", "运动设置 revision 已耗尽");
        }
        // The revision is incremented, for example from 7 to 8.
        MouseMotionSettings json = new MouseMotionSettings(revision + 1L, multiplier, locale);
        MouseSettingsFile ref = this.store;
        boolean params;
        // The write and the read-back share one lock, so other writers that lock the same file
        // cannot interleave between them.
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
                // The save counts only if the stored revision and both multipliers equal what was
                // written.
                params = saved.revision == revision + 1L && Double.compare(saved.cursorSpeedMultiplier, json.cursorSpeedMultiplier) == 0 && Double.compare(saved.touchSpeedMultiplier, json.touchSpeedMultiplier) == 0;
            }
        }
        // Nothing is published on failure, and current keeps its previous value.
        if (!params) {
            throw new ExternalMouseMotionSettingsManager.SettingsException("PERSISTENCE_FAILED", "电视端运动设置保存失败");
        }
        return new ShellCommandRunner(body, json, true);
    }

    /**
     * Updates must be applied in the order they were saved. One built against a stale revision
     * throws, which keeps an older save from overwriting a newer one.
     */
    public final synchronized void applyMotionUpdate(ShellCommandRunner mid) {
        MouseMotionSettings desired = (MouseMotionSettings) current;
        if (((MouseMotionSettings) mid.lock).revision != desired.revision) {
            throw new IllegalStateException("运动设置发布顺序失配");
        }
        current = (MouseMotionSettings) mid.process;
        // Only real changes are logged.
        if (mid.cancelled) {
            Logger.info("BtMouseMotion 配置生效 revision=" + ((MouseMotionSettings) mid.process).revision + " cursorSpeed=" + ((MouseMotionSettings) mid.process).cursorSpeedMultiplier + " touchSpeed=" + ((MouseMotionSettings) mid.process).touchSpeedMultiplier);
        }
    }

    /**
     * params is never read; this overload only chooses to load button mappings.
     */
    public MouseSettingsStore(MouseSettingsFile body, int params) {
        this.store = body;
        this.current = body.loadButtonMappings();
    }
}
