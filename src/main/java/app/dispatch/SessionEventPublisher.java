package app.dispatch;

import app.util.GatewayUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends text events to per-owner ClientChannel subscribers, keyed by owner string.
 */
public final class SessionEventPublisher {
    public static final SessionEventPublisher INSTANCE = new SessionEventPublisher();
    public final ConcurrentHashMap subscribers = new ConcurrentHashMap();

    /**
     * A missing channel is a no-op. A send error is logged and never propagates to the caller.
     */
    public static void deliver(String owner, ClientChannel channel, String text) {
        if (channel == null) {
            return;
        }
        try {
            channel.trySendText(text);
        } catch (Throwable error) {
            GatewayUtils.logWarn(error, GatewayUtils.newBuilder("SessionEventPublisher 会话事件发送失败 owner=", owner, ": "));
        }
    }

    public void publishAll(String text) {
        if (text == null) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) subscribers.entrySet()) {
            deliver((String) entry.getKey(), (ClientChannel) entry.getValue(), text);
        }
    }

    public void publish(String owner, String text) {
        // A null or empty owner, or null text, sends nothing.
        if (owner != null && !owner.isEmpty() && text != null) {
            deliver(owner, (ClientChannel) subscribers.get(owner), text);
        }
    }
}
