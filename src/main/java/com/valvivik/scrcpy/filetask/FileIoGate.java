/*
 * Grants the single permit of one fair semaphore, polling every 200 ms so that a cancelled waiter
 * gives up within about one poll.
 */
package com.valvivik.scrcpy.filetask;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 文件 I/O 的公平许可门。
 *
 * <p>同一时刻只发放一个许可，持有者按时间片重新排队。</p>
 */
public final class FileIoGate {
    public static final FileIoGate SHARED = new FileIoGate();

    public final Semaphore semaphore = new Semaphore(1, true);

    public FileIoPermit acquire(CancelCheck cancelCheck) throws InterruptedException {
        long queuedAt = System.currentTimeMillis();
        while (!semaphore.tryAcquire(200L, TimeUnit.MILLISECONDS)) {
            if (cancelCheck.isCancelled()) {
                throw new InterruptedException("等待文件 I/O 许可时已取消");
            }
        }
        // A cancellation noticed just as the permit is granted hands it straight back, so a
        // cancelled caller never keeps it.
        if (cancelCheck.isCancelled()) {
            semaphore.release();
            throw new InterruptedException("取得文件 I/O 许可时已取消");
        }
        return new FileIoPermit(this, System.currentTimeMillis() - queuedAt);
    }
}
