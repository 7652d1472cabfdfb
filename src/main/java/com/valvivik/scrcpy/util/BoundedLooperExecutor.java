package com.valvivik.scrcpy.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks one at a time on a thread of its own with a Looper (for services that need one, such
 * as the clipboard), with at most capacity tasks waiting.
 */
public final class BoundedLooperExecutor extends AbstractExecutorService {

    private final HandlerThread thread;
    private final Handler handler;
    private final int capacity;
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean shutdown;

    public BoundedLooperExecutor(String name, int capacity) {
        this.capacity = capacity;
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    @Override
    public void execute(Runnable command) {
        if (shutdown) {
            throw new RejectedExecutionException("executor shut down");
        }
        if (pending.incrementAndGet() > capacity) {
            pending.decrementAndGet();
            throw new RejectedExecutionException("queue full");
        }
        boolean posted = handler.post(() -> {
            pending.decrementAndGet();
            command.run();
        });
        if (!posted) {
            pending.decrementAndGet();
            throw new RejectedExecutionException("looper quit");
        }
    }

    @Override
    public void shutdown() {
        shutdown = true;
        thread.quitSafely();
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        handler.removeCallbacksAndMessages(null);
        thread.quit();
        return new ArrayList<>();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown && !thread.isAlive();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        thread.join(unit.toMillis(timeout));
        return !thread.isAlive();
    }
}
