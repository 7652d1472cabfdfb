/*
 * A checked exception that carries a string error code with its message; the cause-wrapping
 * constructor always sets the code to "INTERNAL_ERROR".
 */
package com.valvivik.scrcpy.delete;

/**
 * 删除操作异常。
 * 错误码通过{@link #errorCode}传递。
 */
public final class DeleteException extends Exception {

    public final String errorCode;

    public DeleteException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DeleteException(String message, Exception cause) {
        super(message, cause);
        this.errorCode = "INTERNAL_ERROR";
    }
}
