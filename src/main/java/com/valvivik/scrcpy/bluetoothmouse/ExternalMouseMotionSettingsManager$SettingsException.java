package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 设置操作失败异常，携带错误码。
 */
public final class ExternalMouseMotionSettingsManager$SettingsException extends Exception {
        /**
         * Callers must catch this checked exception. The code identifies the failure apart from
         * the message.
         */
        public final String code;

        public ExternalMouseMotionSettingsManager$SettingsException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
