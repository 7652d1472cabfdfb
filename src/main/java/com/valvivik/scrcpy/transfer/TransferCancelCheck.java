/*
 * Adapts a file task's cancelled flag to the CancelCheck interface; every kind value, including
 * unknown ones, returns the same flag, so kind does not change the result.
 */
package com.valvivik.scrcpy.transfer;

import com.valvivik.scrcpy.filetask.CancelCheck;

/**
 * 文件任务的取消检查。
 */
public final class TransferCancelCheck implements CancelCheck {

	public final int kind;
	public final FileTransferTask task;

	public TransferCancelCheck(FileTransferTask task0, int kind0) {
		kind = kind0;
		task = task0;
	}

	@Override public final boolean isCancelled() {
		switch (kind) {
			case 0:
				return task.cancelled;
			case 1:
				return task.cancelled;
			case 2:
				return task.cancelled;
			case 3:
				return task.cancelled;
			default:
				return task.cancelled;
		}
	}
}
