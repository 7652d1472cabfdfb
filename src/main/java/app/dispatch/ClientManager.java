package app.dispatch;

import com.valvivik.scrcpy.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;

/**
 * Tracks the open WebSocket clients, their ClientType and the sockets given special roles.
 */
public final class ClientManager {

    public final ConcurrentHashMap<WebSocket, ClientType> clientModes = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public volatile WebSocket primarySocket;
    public volatile WebSocket cursorSocket;
    public volatile WebSocket webViewSocket;
    public volatile WebSocket videoSocket;
    public volatile WebSocket gatewaySocket;
    /**
     * Replaced as a whole set rather than changed in place, so readers see one consistent set.
     */
    public volatile Set<String> tags = Collections.emptySet();

    /**
     * Never throws; returns "unknown" when the address is missing or cannot be read.
     */
    public static String describeAddress(WebSocket s) {
        try {
            if (s.getRemoteSocketAddress() != null) {
                return s.getRemoteSocketAddress().toString();
            }
            return "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    public void broadcast(String json) {
        // The CopyOnWriteArrayList is iterated over a snapshot, so clients can connect or
        // disconnect during a broadcast. A failing send is logged and the remaining sockets are
        // still served.
        for (WebSocket s : sockets) {
            if (s.isOpen()) {
                try {
                    s.send(json);
                } catch (Exception e) {
                    Logger.warn("ClientManager 广播失败: " + describeAddress(s) + " " + e.getMessage());
                }
            }
        }
        // Remote clients get the same broadcast through the gateway worker.
        GatewayWorkerSupervisor supervisor = GatewayWorkerSupervisor.getInstance();
        if (supervisor.isWorkerReady()) {
            try {
                supervisor.forwardScrcpyBroadcast(new JSONObject(json));
            } catch (Exception e) {
                Logger.debug("ClientManager 网关广播跳过: " + e.getMessage());
            }
        }
    }

    public List<WebSocket> getSockets() {
        // A read-only live view; callers cannot add or remove sockets through it.
        return Collections.unmodifiableList(sockets);
    }

    public ClientType getClientMode(WebSocket conn) {
        ClientType mode = clientModes.get(conn);
        // A connection with no recorded mode is treated as APP.
        return mode != null ? mode : ClientType.APP;
    }

    public int clientCount() {
        // Counts connections that have a mode, not entries in sockets.
        return clientModes.size();
    }

    public boolean isPrimaryConnected() {
        return primarySocket != null && primarySocket.isOpen();
    }
}
