package app.dispatch;

/**
 * Supplies a MessageHandler on demand.
 */
public interface HandlerProvider {

    MessageHandler provideHandler();
}
