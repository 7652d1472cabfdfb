package com.valvivik.scrcpy.elbelor;

/**
 * 光标外观设置的错误类型容器（设置的读写由 elbelor.ElbeLorUpdater 完成）。
 */
public final class ElbeLorSettingsManager {

    private ElbeLorSettingsManager() {
    }

    /**
     * 光标外观设置异常。
     * 错误码通过{@link #errorCode}传递。
     */
    public static final class SettingsException extends Exception {
        public final String errorCode;

        /**
         * 构造光标外观设置异常
         * @param errorCode 错误码
         * @param message   错误描述
         */
        public SettingsException(String errorCode, String message) {
            // The message is the standard exception message; errorCode is kept separately, as passed,
            // with no default.
            super(message);
            this.errorCode = errorCode;
        }
    }
}
