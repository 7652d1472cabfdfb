package com.valvivik.scrcpy.archive;

/**
 * 压缩管理专用异常，携带错误码，可保留底层原因。
 */
public final class ArchiveException extends Exception {

    /**
     * 错误码。
     */
    public final String code;

    /**
     * 构造只包含错误码和消息的异常。
     *
     * @param code    错误码
     * @param message 消息
     */
    public ArchiveException(String code, String message) {
        super(message);
        // The code is final, set once, and kept apart from the message so callers can match on it.
        this.code = code;
    }

    /**
     * 构造携带底层原因的异常。
     *
     * @param code    错误码
     * @param message 消息
     * @param cause   底层异常
     */
    public ArchiveException(String code, String message, Throwable cause) {
        // Keeps the cause so stack traces show the original failure.
        super(message, cause);
        this.code = code;
    }
}
