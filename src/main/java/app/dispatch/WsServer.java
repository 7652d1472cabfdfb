package app.dispatch;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.util.Logger;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The WebSocket server on port 19870: hands every frame and close to the MessageDispatcher.
 */
public final class WsServer extends WebSocketServer {

    public static final int PORT = 19870;

    public final ClientManager clientManager;
    public final MessageDispatcher dispatcher;

    public WsServer(ClientManager clientManager, MessageDispatcher dispatcher) {
        super(new InetSocketAddress(PORT));
        this.clientManager = clientManager;
        this.dispatcher = dispatcher;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // A new connection counts as an APP client until it registers as another kind.
        clientManager.clientModes.put(conn, ClientType.APP);
        clientManager.sockets.add(conn);
        Logger.info("WsServer 客户端已连接: " + ClientManager.describeAddress(conn));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Logger.info("WsServer 客户端已断开: " + ClientManager.describeAddress(conn) + " code=" + code + " reason=" + reason);
        dispatcher.onClose(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        dispatcher.onText(this, conn, message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        dispatcher.onBinary(conn, message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Logger.error("WsServer 错误: " + (conn != null ? ClientManager.describeAddress(conn) : "server") + " " + ex.getMessage());
    }

    @Override
    public void onStart() {
        Main.wsStarted = true;
        Logger.info("[Startup] stage=ws_server success port=" + PORT);
    }
}
