/*
 * Carries the identity of one service setup log and forwards numbered entries to its store. event
 * and finish are synchronized and each takes the next sequence number, so entries are numbered 1,
 * 2, 3 in call order. After the first finish, the closed flag makes later event and finish calls
 * return without writing.
 */
package com.valvivik.scrcpy.handler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class ServiceSetupLogSession {
    final ServiceSetupLogStore store;
    final File activeFile;
    final String logId;
    final String requestId;
    final long startedAt;
    final String operation;
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();

    public ServiceSetupLogSession(ServiceSetupLogStore store, File activeFile, String logId,
            String requestId, long startedAt, String operation) {
        this.store = store;
        this.activeFile = activeFile;
        this.logId = logId;
        this.requestId = requestId;
        this.startedAt = startedAt;
        this.operation = operation;
    }

    public synchronized void event(String step, String status, String detail) {
        if (closed.get()) return;
        store.append(this, sequence.incrementAndGet(), step, status, detail);
    }

    public synchronized void finish(String status, String finalState) {
        // compareAndSet lets only the first finish reach the store, and that finish takes the
        // number after the last event.
        if (!closed.compareAndSet(false, true)) return;
        store.finish(this, sequence.incrementAndGet(), status, finalState);
    }
}
