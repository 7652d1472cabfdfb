/*
 * Sends to clients through the dispatcher's per-socket sessions: binary frames go straight to the
 * bound socket, while each text path enqueues on the session returned by
 * MessageDispatcher.sessionOf. sendTextAsync ignores the bound socket and broadcasts to every open
 * client. It also sends to an open primary socket not already in the list, so that socket gets the
 * message once. send logs outgoing text unless its type counts as a logcat type, and trySendText
 * reports what the session's enqueue returned.
 */
package app.dispatch;

import com.valvivik.scrcpy.util.Logger;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import app.util.GatewayUtils;

/**
 * 绑定单个 WebSocket 的发送通道。
 */
public final class WebSocketSink implements ClientChannel {
    public final MessageDispatcher outer;
    public final WebSocket webSocket;

    public WebSocketSink(MessageDispatcher outer, WebSocket webSocket) {
        this.outer = outer;
        this.webSocket = webSocket;
    }

    @Override
    public final void sendBinary(byte[] frame) {
        // A null or closed socket drops the frame silently, and send errors are only logged, so
        // callers never see a failure.
        if (webSocket != null && webSocket.isOpen()) {
            try {
                webSocket.send(frame);
            } catch (Exception e) {
                GatewayUtils.logWarnException(e, new StringBuilder("MsgDispatcher 发送二进制失败: "));
            }
        }
    }

    @Override
    public final void sendTextAsync(String message) {
        // 广播给所有已打开的客户端
        for (WebSocket ws : outer.clientManager.getSockets()) {
            if (ws != null && ws.isOpen()) {
                MessageDispatcher.sessionOf(outer, ws).enqueue(message, false);
            }
        }
        WebSocket legacyClient = outer.clientManager.primarySocket;
        if (legacyClient != null && legacyClient.isOpen() && !outer.clientManager.getSockets().contains(legacyClient)) {
            MessageDispatcher.sessionOf(outer, legacyClient).enqueue(message, false);
        }
    }

    @Override
    public final boolean trySendText(String message) {
        if (webSocket != null && webSocket.isOpen()) {
            // Passes true to the session and returns its enqueue result; a null or closed socket
            // yields false without touching any session.
            return MessageDispatcher.sessionOf(outer, webSocket).enqueue(message, true);
        }
        return false;
    }

    @Override
    public final void send(String message) {
        if (webSocket != null && webSocket.isOpen()) {
            // 解析 type 仅用于日志
            String msgType = null;
            try {
                JSONObject json = new JSONObject(message);
                msgType = json.optString("type", "");
            } catch (Exception ignored) {
                // 非 JSON 消息略过 type 解析
            }
            try {
                boolean isLogcat = MessageDispatcher.isLogcatType(msgType);
                if (!isLogcat) {
                    // app:* 消息体可能很大，只记录 type
                    if (msgType != null && !msgType.isEmpty() && MessageDispatcher.isAppType(msgType)) {
                        Logger.info("MsgDispatcher WS out " + msgType + " (body omitted)");
                    } else {
                        // Text longer than 2000 characters is cut to its first 2000 plus "...", so
                        // a 5000-character message logs as 2003 characters.
                        Logger.info("MsgDispatcher WS out " + (message != null ? (message.length() <= 2000 ? message : message.substring(0, 2000) + "...") : ""));
                    }
                }
                // Enqueue comes after logging. Any exception from the type checks, the logging or
                // the enqueue is caught and logged as a warning.
                MessageDispatcher.sessionOf(outer, webSocket).enqueue(message, false);
            } catch (Exception e) {
                GatewayUtils.logWarnException(e, new StringBuilder("MsgDispatcher 发送失败: "));
            }
        }
    }
}
