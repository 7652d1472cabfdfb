package app.dispatch;

import com.valvivik.scrcpy.util.Logger;

/**
 * Wraps a queued task so that it logs its queue wait and run time.
 */
public final class QueuedTask implements Runnable {

    public final Runnable task;

    public final long enqueuedAtMs;

    public final String type;

    public final boolean silent;

    public final HandlerQueue queue;

    public QueuedTask(long enqueuedAtMs, boolean silent, String type, HandlerQueue queue, Runnable task) {
        this.enqueuedAtMs = enqueuedAtMs;
        this.silent = silent;
        this.type = type;
        this.queue = queue;
        this.task = task;
    }

    @Override
    public void run() {
        long startedAtMs = System.currentTimeMillis();
        // This is wall-clock time. Enqueued at 1000 and started at 1250 gives waitMs=250, and it
        // can go negative if the clock moves.
        long waitMs = startedAtMs - this.enqueuedAtMs;
        if (!this.silent) {
            Logger.debug("HandlerCore start type=" + this.type + " queue=" + this.queue.label + " waitMs=" + waitMs);
        }
        try {
            this.task.run();
            if (!this.silent) {
                long runMs = System.currentTimeMillis() - startedAtMs;
                Logger.debug("HandlerCore done type=" + this.type + " queue=" + this.queue.label + " runMs=" + runMs + " ok=true");
            }
        } catch (Throwable error) {
            if (!this.silent) {
                long runMs = System.currentTimeMillis() - startedAtMs;
                Logger.error("HandlerCore done type=" + this.type + " queue=" + this.queue.label + " runMs=" + runMs + " ok=false: " + error.getMessage(), error);
            } else {
                Logger.error("HandlerCore failed type=" + this.type + " queue=" + this.queue.label + ": " + error.getMessage(), error);
            }
        }
    }
}
