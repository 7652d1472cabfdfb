package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 探测失败异常，携带错误码。
 */
public final class MouseButtonDetector$DetectionException extends Exception {
        public final String code;

        public MouseButtonDetector$DetectionException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
