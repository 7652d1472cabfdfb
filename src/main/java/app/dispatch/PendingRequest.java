/*
 * Holds one outstanding request's peer, key, timeout length and optional callback, plus a timer
 * handle that is assigned after construction. cancelTimeout stops that timer without interrupting
 * it, and does nothing if no timer has been assigned yet.
 */
package app.dispatch;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

/**
 * 挂起的请求：记录对端、key、超时时长与回调，以及超时任务。
 */
public final class PendingRequest {
    public volatile ScheduledFuture timeout;
    public final MessageContext peer;
    public final String key;
    public final long timeoutMillis;
    public final ReplyCallback callback;

    public PendingRequest(MessageContext peer, String key, long timeoutMillis) {
        this(peer, key, timeoutMillis, null);
    }

    public final void cancelTimeout() {
        Future t = timeout;
        if (t != null) {
            t.cancel(false);
        }
    }

    public PendingRequest(MessageContext peer, String key, long timeoutMillis, ReplyCallback callback) {
        this.peer = peer;
        this.key = key;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }
}
