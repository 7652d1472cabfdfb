package app.oci;

import app.dispatch.MessageContext;
import app.dispatch.MessageDispatcher;
import app.dispatch.PendingRequest;
import app.dispatch.ReplyCallback;

import com.valvivik.scrcpy.util.Logger;

/**
 * Timeout of one pending request: fails it unless a reply completed it first.
 */
public final class CallbackTask implements Runnable {

    public final MessageDispatcher dispatcher;
    public final String requestId;
    public final PendingRequest pending;
    public final MessageContext context;
    public final ReplyCallback callback;
    public final String failureCode;
    public final String failureMessage;

    public CallbackTask(MessageDispatcher dispatcher, String requestId, PendingRequest pending,
                        MessageContext context, String failureCode, String failureMessage) {
        this.dispatcher = dispatcher;
        this.requestId = requestId;
        this.pending = pending;
        this.context = context;
        this.callback = null;
        this.failureCode = failureCode;
        this.failureMessage = failureMessage;
    }

    public CallbackTask(MessageDispatcher dispatcher, String requestId, PendingRequest pending,
                        ReplyCallback callback, MessageContext context) {
        this.dispatcher = dispatcher;
        this.requestId = requestId;
        this.pending = pending;
        this.context = context;
        this.callback = callback;
        this.failureCode = "CURSOR_QUERY_TIMEOUT";
        this.failureMessage = "Cursor 自愈日志查询超时";
    }

    @Override
    public void run() {
        // Only the registration this task was scheduled for is failed; a newer one under the same
        // requestId stays.
        if (!dispatcher.pendingRequests.remove(requestId, pending)) {
            return;
        }
        Logger.debug("MsgDispatcher 请求超时: " + requestId + " type=" + pending.key);
        if (callback != null) {
            callback.onFailure(context, failureCode, failureMessage);
        } else if (context != null) {
            context.replyError(failureCode, failureMessage);
        }
    }
}
