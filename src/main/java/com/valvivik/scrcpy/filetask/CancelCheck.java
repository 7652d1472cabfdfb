/*
 * Polled by the I/O gate and permit while they wait for the semaphore.
 */
package com.valvivik.scrcpy.filetask;

/** 取消判定接口。 */
public interface CancelCheck {
    boolean isCancelled();
}
