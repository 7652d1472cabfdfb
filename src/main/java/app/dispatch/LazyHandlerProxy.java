package app.dispatch;

/**
 * Creates the real handler from its provider on the first message and hands every message to it.
 */
public final class LazyHandlerProxy implements MessageHandler {

    public final HandlerProvider provider;

    private volatile MessageHandler handler;

    public LazyHandlerProxy(HandlerProvider provider) {
        this.provider = provider;
    }

    @Override
    public void handle(MessageContext context) {
        MessageHandler current = handler;
        if (current == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = provider.provideHandler();
                }
                current = handler;
            }
        }
        current.handle(context);
    }
}
