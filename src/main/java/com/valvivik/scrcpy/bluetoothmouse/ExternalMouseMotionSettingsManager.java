package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 外接鼠标运动设置的错误类型容器（设置的读写由 MouseSettingsStore 完成）。
 */
public final class ExternalMouseMotionSettingsManager {

    private ExternalMouseMotionSettingsManager() {
    }

    public static final class SettingsException extends Exception {
        /**
         * Callers must catch this checked exception. The code identifies the failure apart from
         * the message.
         */
        public final String code;

        public SettingsException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
