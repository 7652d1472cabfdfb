/*
 * Checked exception that ends a file task with an error code; the constructor that takes a cause
 * fixes the code to IO_ERROR, and the other lets the caller supply it.
 */
package com.valvivik.scrcpy.transfer;

/**
 * 文件事务的终态失败异常。
 */
public final class FileTransferException extends Exception {

	public final String errorCode;

	public FileTransferException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public FileTransferException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = "IO_ERROR";
	}
}
