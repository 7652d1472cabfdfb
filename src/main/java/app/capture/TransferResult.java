/*
 * Holds the outcome of a transfer. A failure carries a message and detail, with size 0 and not
 * partial.
 */
package app.capture;

public final class TransferResult {
	public final boolean success;
	public final String message;
	public final String detail;
	public final long size;
	public final boolean partial;

	public TransferResult(boolean success, String message, String detail, long size, boolean partial) {
		this.success = success;
		this.message = message;
		this.detail = detail;
		this.size = size;
		this.partial = partial;
	}

	public static TransferResult failure(String message, String detail) {
		return new TransferResult(false, message, detail, 0, false);
	}

	/**
	 * A success has a null message and detail, so readers should check success first.
	 */
	public static TransferResult success(long size, boolean partial) {
		return new TransferResult(true, null, null, size, partial);
	}
}
