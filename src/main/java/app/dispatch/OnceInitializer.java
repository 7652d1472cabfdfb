package app.dispatch;

import android.os.SystemClock;

import archive.zip.ExecutorTask;
import com.valvivik.scrcpy.util.Logger;

/**
 * Creates a value at most once on a background thread. Callers wait up to 5 s for it. A failure is
 * kept and rethrown to later callers, and close releases the value.
 */
public final class OnceInitializer {

    public final ResourceFactory initializer;

    public final ResourceReleaser releaser;

    public final String capability;

    public final Object lock = new Object();

    public Object value;

    public Throwable failure;

    public boolean initStarted;

    public boolean closed;

    public OnceInitializer(String capability, ResourceFactory initializer, ResourceReleaser releaser) {
        // A blank capability is rejected. A null capability throws NullPointerException on trim.
        if (capability.trim().isEmpty()) {
            throw new IllegalArgumentException("capability 不能为空");
        }
        this.capability = capability.trim();
        this.initializer = initializer;
        this.releaser = releaser;
    }

    /**
     * Idempotent. The value is released outside the lock so the releaser never runs while waiters
     * hold or contend for it. notifyAll wakes waiters, which then throw "closed".
     */
    public void close() {
        Object created;
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            created = this.value;
            this.value = null;
            this.lock.notifyAll();
        }
        release(created);
    }

    public void release(Object created) {
        if (created == null) {
            return;
        }
        try {
            this.releaser.release(created);
        } catch (Throwable error) {
            Logger.warn("OnceInitializer 释放资源失败 capability=" + this.capability + " error=" + error.getMessage());
        }
    }

    public Object get(String type) throws Exception {
        boolean shouldInit;
        synchronized (this.lock) {
            if (this.closed) {
                throw new IllegalStateException(this.capability + " 已关闭");
            }
            if (this.value != null) {
                return this.value;
            }
            // A recorded failure is not retried. Exceptions are rethrown as they are, and other
            // Throwables are wrapped.
            if (this.failure != null) {
                Throwable t = this.failure;
                if (t instanceof Exception) {
                    throw ((Exception) t);
                }
                throw new Exception(t);
            }
            if (this.initStarted) {
                shouldInit = false;
            } else {
                this.initStarted = true;
                shouldInit = true;
            }
        }
        // Only the first caller starts the background initialization; everyone waits for its result.
        if (shouldInit) {
            String diagnosticType = (type == null || type.trim().isEmpty()) ? "unknown" : type.trim();
            // Characters outside [A-Za-z0-9_-] become "_", so "cursor overlay" gives the thread
            // name "ValvivikInit-cursor_overlay". The thread is a daemon so it never keeps the
            // process alive.
            Thread t2 = new Thread(new ExecutorTask(this, diagnosticType, 14), "ValvivikInit-" + this.capability.replaceAll("[^A-Za-z0-9_-]", "_"));
            t2.setDaemon(true);
            t2.start();
        }
        // elapsedRealtime is monotonic, so a wall-clock change cannot shorten or extend the 5000
        // ms wait.
        long deadline = SystemClock.elapsedRealtime() + 5000;
        synchronized (this.lock) {
            while (this.initStarted && !this.closed) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new IllegalStateException(this.capability + " 初始化等待超时");
                }
                try {
                    // Waits only for the time left, so spurious wakeups cannot push the wait past
                    // the deadline.
                    this.lock.wait(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before rethrowing, so callers further up can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            if (this.closed) {
                throw new IllegalStateException(this.capability + " 已关闭");
            }
            if (this.value != null) {
                return this.value;
            }
            if (this.failure != null) {
                Throwable th = this.failure;
                if (th instanceof Exception) {
                    throw ((Exception) th);
                }
                throw new Exception(th);
            }
            throw new IllegalStateException(this.capability + " 初始化失败");
        }
    }
}
