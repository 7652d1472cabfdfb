/*
 * Checked exception for screen control failures that carries a string error code; the constructor
 * that takes a cause always sets the local socket timeout code.
 */
package com.valvivik.scrcpy.screen;

public final class ScreenControlException extends Exception {

	public final String errorCode;

	public ScreenControlException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ScreenControlException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = "SCRCPY_LOCAL_SOCKET_TIMEOUT";
	}
}
