package app.dispatch;

import com.valvivik.scrcpy.handler.ElbeLorSettingsHandler;
import com.valvivik.scrcpy.util.Logger;
import elbelor.ElbeLorUpdater;

import java.util.UUID;

/**
 * Creates the appearance handler on the first message, after waiting for the cursor-appearance
 * gate.
 */
public final class ElbeLorProxy implements MessageHandler {

    public final HandlerRegistry context;

    public volatile ElbeLorSettingsHandler appearanceHandler;

    public ElbeLorProxy(HandlerRegistry owner) {
        this.context = owner;
    }

    @Override // app.dispatch.MessageHandler
    public void handle(MessageContext msg) {
        try {
            // Double-checked creation on a volatile field: later messages skip the lock, and only
            // one handler is ever built.
            MessageHandler handler = this.appearanceHandler;
            if (handler == null) {
                synchronized (this) {
                    if (this.appearanceHandler == null) {
                        HandlerRegistry ctx = this.context;
                        ElbeLorUpdater updater = (ElbeLorUpdater) ctx.elbeLorGate.get(msg.type);
                        HandlerRegistry handlerRegistry = this.context;
                        this.appearanceHandler = new ElbeLorSettingsHandler(updater, handlerRegistry.context, handlerRegistry.mainHandler, UUID.randomUUID().toString());
                    }
                    handler = this.appearanceHandler;
                }
            }
            handler.handle(msg);
        } catch (Exception e) {
            Logger.error("HandlerRegistry 光标外观设置初始化失败", e);
            msg.replyError("CURSOR_APPEARANCE_INIT_FAILED", "光标设置初始化失败");
        }
    }
}
