/*
 * Tracks one permit from FileIoGate: time spent queued, time held, and the start of the current
 * slice. Within the permit, yieldSlice and close release the semaphore, and closed marks a permit
 * that is no longer held so that close does not release it again.
 */
package com.valvivik.scrcpy.filetask;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 文件 I/O 许可。
 *
 * <p>许可不是永久独占。持有超过 {@link #YIELD_SLICE_MS} 后，{@link #yieldSlice} 会短暂释放许可
 * 并重新排队；公平信号量按请求顺序发放许可。</p>
 */
public final class FileIoPermit implements AutoCloseable {
    static final long YIELD_SLICE_MS = 750L;
    private static final long ACQUIRE_POLL_MS = 200L;

    public final FileIoGate gate;
    public long queuedMs;
    public long heldMs;
    public long sliceStartMs;
    public boolean closed;

    public FileIoPermit(FileIoGate gate, long queuedMs) {
        this.gate = gate;
        this.queuedMs = queuedMs;
        this.sliceStartMs = System.currentTimeMillis();
    }

    /**
     * 当前时间片用完时让出许可，并重新排队等待。
     */
    public void yieldSlice(CancelCheck cancelCheck) throws InterruptedException {
        if (closed) return;
        long now = System.currentTimeMillis();
        // Returns at once while the slice is under 750 ms; for example, a slice started at time
        // 1000 first yields at 1750.
        if (now - sliceStartMs < YIELD_SLICE_MS) return;

        heldMs += now - sliceStartMs;
        gate.semaphore.release();
        long reacquireStartMs = now;
        try {
            while (!gate.semaphore.tryAcquire(ACQUIRE_POLL_MS, TimeUnit.MILLISECONDS)) {
                if (cancelCheck.isCancelled()) {
                    // The permit was already released above, so marking the permit closed stops
                    // close from releasing a permit this caller no longer holds.
                    closed = true;
                    throw new InterruptedException("文件 I/O 时间片重排队时已取消");
                }
            }
            if (cancelCheck.isCancelled()) {
                gate.semaphore.release();
                closed = true;
                throw new InterruptedException("文件 I/O 时间片重排队后已取消");
            }
        } catch (InterruptedException e) {
            closed = true;
            throw e;
        }
        // Time spent re-queuing is added to queuedMs, and a new slice starts only once the permit
        // is held again.
        queuedMs += System.currentTimeMillis() - reacquireStartMs;
        sliceStartMs = System.currentTimeMillis();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        heldMs += System.currentTimeMillis() - sliceStartMs;
        gate.semaphore.release();
        Logger.info("FileIoTaskGate 释放 I/O 许可 queuedMs=" + queuedMs + " heldMs=" + heldMs);
    }
}
