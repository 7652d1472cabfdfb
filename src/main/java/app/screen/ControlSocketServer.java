/*
 * Accepts WebSocket connections on a fixed port, binds each one to a screen session by its request
 * path, and writes binary frames unchanged into that session's bridge output stream. onOpen does
 * the lookup while holding the registry lock. The path "/" maps to the legacy session, and any
 * other path must equal a session's path exactly. A matched connection is recorded in
 * registry.sessionsByKey, and onMessage and onClose later find it there. Every access to that map
 * is synchronized on the registry object, so other code touching it must take the same lock. Text
 * frames are only logged.
 */
package app.screen;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.util.Logger;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

// Dumb 的 WebSocket 接入点,不解析消息语义
public final class ControlSocketServer extends WebSocketServer {
    public final String channelName;
    public final ScreenGateway registry;

    public ControlSocketServer(ScreenGateway registry) {
        super(new InetSocketAddress(19874));
        this.channelName = "control";
        this.registry = registry;
        // Address reuse lets the fixed port be bound again soon after an earlier server on it has
        // closed; it is set in the constructor, before the server is started.
        this.setReuseAddr(true);
    }

    @Override
    public final void onOpen(WebSocket conn, ClientHandshake handshake) {
        String channel = channelName;
        StringBuilder builder = new StringBuilder("[ScreenGateway/Channel] ").append(channel).append(" 连接: ");
        String remote = "unknown";
        // If reading the remote address throws, the log line keeps "unknown" and the connection is
        // still handled.
        try {
            remote = String.valueOf(conn.getRemoteSocketAddress());
        } catch (Throwable ignored) {
            // 取不到远端地址时沿用 "unknown"
        }
        ProfileHelpers.appendAndLog(builder, remote);
        String resourceDescriptor = handshake.getResourceDescriptor();
        ScreenSession session;
        synchronized (registry) {
            // Any path other than "/" is compared exactly against each session's path, and the
            // first match wins; device-scoped sessions have "/screen/<uuid>" paths.
            if (!"/".equals(resourceDescriptor)) {
                session = null;
                Iterator iterator = registry.sessionsById.values().iterator();
                while (iterator.hasNext()) {
                    ScreenSession candidate = (ScreenSession) iterator.next();
                    if (candidate.path.equals(resourceDescriptor)) {
                        session = candidate;
                        break;
                    }
                }
            } else {
                session = registry.legacySession;
            }
            // Only a matched connection is put in the map, so unmatched connections never reach
            // the bridge in onMessage.
            if (session != null) {
                registry.sessionsByKey.put(conn, session);
            }
        }
        if (session == null) {
            // 1008 is the WebSocket policy-violation close code. The later onClose finds no map
            // entry for this connection and does nothing more.
            conn.close(1008, "screen session unavailable");
        } else {
            // Called after the lock is released, so the session callback never runs while the
            // registry is locked.
            session.session.onClientConnected(conn, channel);
        }
    }

    @Override
    public final void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String channel = channelName;
        Logger.info("[ScreenGateway/Channel] " + channel + " 关闭: code=" + code + " reason=" + reason + " remote=" + remote);
        ScreenSession session;
        synchronized (registry) {
            // Removing the entry means a late frame on this connection finds no session and is
            // dropped.
            session = (ScreenSession) registry.sessionsByKey.remove(conn);
        }
        if (session != null) {
            ScreenGatewaySession gateway = session.session;
            // channelName is always "control" here, so the gateway is stopped only when this
            // connection is its current clientSocket and it is not already closed. A replaced or
            // stale connection closing leaves the session running.
            if (!gateway.closed.get() && (!"video".equals(channel) && ("control".equals(channel) && conn == gateway.clientSocket))) {
                gateway.stop("control WebSocket 断开");
            }
        }
    }

    @Override
    public final void onMessage(WebSocket conn, String message) {
        String channel = channelName;
        Logger.warn("[ScreenGateway/Channel] " + channel + " 收到文本消息，忽略 length=" + (message == null ? 0 : message.length()));
    }

    @Override
    public final void onMessage(WebSocket conn, ByteBuffer bytes) {
        String channel = channelName;
        // The frame's remaining bytes are copied into a fresh array, which also advances the
        // buffer's position.
        int remaining = bytes.remaining();
        byte[] buffer = new byte[remaining];
        bytes.get(buffer);
        ScreenSession session;
        synchronized (registry) {
            session = (ScreenSession) registry.sessionsByKey.get(conn);
        }
        if (session != null) {
            ScreenGatewaySession gateway = session.session;
            // touch runs for every binary frame from a mapped connection, even one that is not the
            // session's client socket.
            gateway.touch();
            if ("control".equals(channel) && conn == gateway.clientSocket) {
                ScreenBridge bridge = gateway.bridge;
                if (bridge != null) {
                    OutputStream out = bridge.output;
                    // Empty frames and frames arriving after the bridge has closed are skipped
                    // without writing.
                    if (!bridge.closed.get() && remaining != 0) {
                        try {
                            out.write(buffer);
                            out.flush();
                            // The byte counter grows only after write and flush both succeed.
                            bridge.clientToLocalBytes += (long) remaining;
                            bridge.logStats();
                        } catch (Throwable e) {
                            Logger.warn("[ScreenGateway/Bridge] " + bridge.label
                                    + " client→local 异常 sessionId=" + bridge.sessionId + ": " + e.getMessage(), e);
                            // Any write failure closes the bridge. The WebSocket itself is not
                            // closed here.
                            bridge.close();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onError(WebSocket conn, Exception ex) {
        String channel = channelName;
        Logger.warn("[ScreenGateway/Channel] " + channel + " 错误: " + ex.getMessage(), ex);
    }

    @Override
    public final void onStart() {
        String channel = channelName;
        Logger.info("[ScreenGateway/Channel] " + channel + " WebSocket 已启动 port=" + getPort());
    }
}
