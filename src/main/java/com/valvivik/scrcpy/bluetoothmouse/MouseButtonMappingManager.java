package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 蓝牙鼠标按钮映射：current 保存当前映射（volatile，替换对其他线程可见），按 revision 校验后持久化。
 */
public final class MouseButtonMappingManager {
    public final MouseSettingsFile store;
    public volatile Object current;

    public MouseButtonMappingManager(MouseSettingsFile store) {
        this.store = store;
        this.current = store.loadButtonMappings();
    }

    /**
     * Revisions start at 1. Zero or a negative value is rejected before comparing.
     */
    public static void checkRevision(long expectedRevision, ButtonMappingConfig body) throws MappingException {
        if (expectedRevision <= 0L) {
            throw new MappingException("INVALID_ARGUMENT", "expectedRevision 无效");
        }
        if (expectedRevision != body.revision) {
            throw new MappingException("SETTINGS_CONFLICT", "设置已被其他客户端修改");
        }
    }

    public final MappingResult commit(ButtonMappingConfig body, LinkedHashMap<Integer, MouseButtonAction> overrides, int code) throws MappingException {
        long revision = body.revision;
        // Refusing Long.MAX_VALUE keeps revision + 1 from overflowing.
        if (revision == Long.MAX_VALUE) {
            throw new MappingException("BUTTON_MAPPING_PERSISTENCE_FAILED", "映射 revision 已耗尽");
        }
        ButtonMappingConfig next = new ButtonMappingConfig(revision + 1L, overrides);
        MouseSettingsFile ref = this.store;
        boolean success;
        // Writing and rereading under the store's lock keeps another save from slipping in
        // between.
        synchronized (ref) {
            Properties properties = new Properties();
            properties.setProperty("schemaVersion", Integer.toString(1));
            properties.setProperty("mappingRevision", Long.toString(revision + 1L));
            properties.setProperty("defaultsVersion", Integer.toString(1));
            for (Map.Entry<Integer, MouseButtonAction> entry : ((Map<Integer, MouseButtonAction>) next.overrides).entrySet()) {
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
            throw new MappingException("BUTTON_MAPPING_PERSISTENCE_FAILED", "电视端鼠标按钮设置保存失败");
        }
        // Published only after a confirmed save. On failure an exception is thrown and current
        // stays unchanged.
        this.current = next;
        Logger.info("BtMouseButtonMap 配置更新 linuxCode=" + code + " revision=" + next.revision + " overrides=" + next.overrides.size());
        return new MappingResult(next, true);
    }

    public static final class MappingException extends Exception {
        public final String code;

        public MappingException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
