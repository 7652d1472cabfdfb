package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 携带错误码的拦截异常。
 */
public final class BluetoothMouseInterceptCoordinator$InterceptException extends RuntimeException {
        /**
         * This is unchecked and can escape without being declared. The code identifies the failure
         * apart from the message.
         */
        public final String code;

        public BluetoothMouseInterceptCoordinator$InterceptException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
