package app.dispatch;

/**
 * Pairs a handler with the queue its messages run on.
 */
public final class HandlerBinding {
    public final MessageHandler handler;

    public final HandlerQueue queue;

    public HandlerBinding(MessageHandler handler, HandlerQueue queue) {
        this.handler = handler;
        this.queue = queue;
    }
}
