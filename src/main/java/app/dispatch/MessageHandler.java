/*
 * Single-method contract the dispatcher calls once per routed message.
 */
package app.dispatch;

public interface MessageHandler {
    /**
     * 处理单条消息。
     */
    void handle(MessageContext context);
}
