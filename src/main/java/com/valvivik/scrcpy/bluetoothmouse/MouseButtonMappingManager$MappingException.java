package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 映射校验异常，携带错误码和消息。
 */
public final class MouseButtonMappingManager$MappingException extends Exception {
        public final String code;

        public MouseButtonMappingManager$MappingException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
