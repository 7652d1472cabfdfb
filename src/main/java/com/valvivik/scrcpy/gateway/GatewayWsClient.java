/*
 * Keeps one WebSocket connection to a gateway server on a fixed loopback address, sends a
 * registration message when it opens, and passes incoming text and binary frames to a Listener.
 * Every replacement of the current Client happens under lock, and callbacks from a Client that is
 * no longer current are ignored, so only the newest connection changes state. When the current
 * connection closes, a reconnect runs two seconds later on the single scheduler thread that also
 * sends heartbeats; destroy stops both for good. With a registration, the connection only counts
 * as connected after the server's acknowledgement passes its checks.
 */
package com.valvivik.scrcpy.gateway;

import android.os.Debug;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.util.Logger;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

final class GatewayWsClient {
    private static final String TAG = "Scrcpy/GatewayWs";

    /**
     * Fixed delay with no backoff: each retry starts two seconds after the previous connection
     * closed.
     */
    private static final long RECONNECT_INTERVAL_MS = 2000;
    private static final String SERVER_URI = "ws://127.0.0.1:19870";

    public interface Listener {
        void onMessage(String text);

        void onBinary(byte[] payload);

        void onConnected();

        void onDisconnected();

        JSONObject heartbeatData();
    }

    private final JSONObject registration;
    private final Object lock = new Object();
    /**
     * One thread runs both reconnect attempts and heartbeats, so those two never run at the same
     * time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> GatewayUtils.newDaemonThread(runnable, "GatewayWs-Reconnect", true));

    /**
     * One-way flag: once destroy sets it, no reconnect is scheduled, no heartbeat starts and any
     * newly opened connection is closed.
     */
    private volatile boolean destroyed;
    /**
     * The current connection, or null before start, after a close and after destroy; replaced only
     * under lock, while the send paths read it without locking.
     */
    private volatile Client client;
    /**
     * Callers may set or clear this at any time, so each use first copies it into a local and
     * checks that copy, which cannot turn null between the check and the call.
     */
    volatile Listener listener;
    /**
     * The latest periodic heartbeat task, kept so that a close, a repeated acknowledgement or
     * destroy can cancel it.
     */
    private ScheduledFuture<?> heartbeatFuture;

    public GatewayWsClient() {
        this(null);
    }

    /**
     * A null registration sends "gatewayRegister"; otherwise its fields are copied into a
     * "gatewayWorkerRegister" message and its generation must match the server's acknowledgement.
     */
    public GatewayWsClient(JSONObject registration) {
        this.registration = registration;
    }

    /**
     * Everything is caught and logged, including failures in the listener's heartbeatData, because
     * a task that throws under scheduleAtFixedRate gets no further runs.
     */
    private void sendHeartbeat() {
        try {
            JSONObject j = new JSONObject();
            j.put("type", "gatewayWorkerHeartbeat");
            j.put("pid", android.os.Process.myPid());
            // The registration is non-null here, since startHeartbeat never schedules this task
            // without one.
            j.put("generation", registration.optString("generation", ""));
            j.put("nativeAvailable", ScrcpyGatewayNative.isAvailable());
            j.put("pssKb", Debug.getPss());
            j.put("threadCount", Thread.getAllStackTraces().size());
            Listener current = listener;
            if (current != null) {
                j.put("gateway", current.heartbeatData());
            }
            j.put("timestampMs", System.currentTimeMillis());
            // Sent through send, so while disconnected the heartbeat is dropped with a warning,
            // not queued.
            send(j.toString());
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" 心跳发送失败: "));
        }
    }

    // Heartbeats are only sent in worker mode, i.e. when a registration is present.
    private void startHeartbeat() {
        if (registration == null || destroyed) {
            return;
        }
        if (heartbeatFuture != null) {
            // Cancelling first keeps a second registration from leaving two heartbeat tasks
            // running; false lets a heartbeat already in progress finish.
            heartbeatFuture.cancel(false);
        }
        // The first heartbeat goes out 3 seconds after registration, then one every 3 seconds.
        heartbeatFuture = scheduler.scheduleAtFixedRate(this::sendHeartbeat, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Reads the field once, so the open check and the send act on the same Client even if onClose
     * clears the field meanwhile; text sent while disconnected is dropped, and only its length is
     * logged.
     */
    public void send(String text) {
        Client currentClient = client;
        if (currentClient != null && currentClient.isOpen()) {
            try {
                currentClient.send(text);
            } catch (Exception e) {
                GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" 发送失败: "));
            }
        } else {
            Logger.warn(TAG + " 未连接，丢弃发送: " + text.length() + " bytes");
        }
    }

    /**
     * Same rules as send: one read of the field, and payloads sent while disconnected are dropped
     * after a warning.
     */
    public void sendBinary(byte[] payload) {
        Client currentClient = client;
        if (currentClient != null && currentClient.isOpen()) {
            try {
                currentClient.send(payload);
            } catch (Exception e) {
                GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" 发送 binary 失败: "));
            }
        } else {
            Logger.warn(TAG + " 未连接，丢弃 binary 发送: " + payload.length + " bytes");
        }
    }

    private void scheduleReconnect() {
        if (destroyed) {
            return;
        }
        try {
            // After destroy has shut the scheduler down, schedule throws; the exception is ignored
            // because no reconnect is wanted then.
            scheduler.schedule(this::reconnect, RECONNECT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    private void reconnect() {
        if (destroyed) {
            return;
        }
        synchronized (lock) {
            // Only an open client stops this; one that is still connecting is not open and gets
            // replaced.
            if (client != null && client.isOpen()) {
                return;
            }
            Logger.info(TAG + " 重连 scrcpy WS...");
            // The field is set before connect so that this instance passes the client == this
            // check in onOpen.
            client = new Client();
            client.connect();
        }
    }

    /**
     * Does nothing while any client exists, even one still connecting; once a close has cleared
     * the field, it creates a fresh one.
     */
    public void start() {
        synchronized (lock) {
            if (client != null) {
                return;
            }
            client = new Client();
            client.connect();
        }
    }

    /**
     * The flag is set first so callbacks and tasks already running give up, and cancel(true)
     * interrupts a heartbeat in progress. The field is cleared under lock, so this client's later
     * onClose sees client != this and neither reports a second disconnect nor schedules a
     * reconnect. onDisconnected is called here even if the connection never registered.
     */
    public void destroy() {
        destroyed = true;
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(true);
        }
        scheduler.shutdownNow();
        synchronized (lock) {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignored) {
                }
                client = null;
            }
        }
        Listener l = listener;
        if (l != null) {
            l.onDisconnected();
        }
    }

    public boolean isConnected() {
        Client c = client;
        // registered becomes true only after an accepted worker acknowledgement, so without a
        // registration this stays false.
        return !destroyed && c != null && c.isOpen() && c.registered;
    }

    public class Client extends WebSocketClient {
        /**
         * Belongs to one connection; it is cleared on close, so each new connection must register
         * again.
         */
        private volatile boolean registered;

        public Client() {
            super(URI.create(SERVER_URI));
        }

        @Override
        public void onOpen(ServerHandshake h) {
            synchronized (lock) {
                // A connection that opens after destroy, or after another Client replaced it, is
                // closed at once and sends no registration.
                if (destroyed || client != this) {
                    close();
                    return;
                }
            }
            String registerType = registration == null
                    ? "gatewayRegister"
                    : "gatewayWorkerRegister";
            Logger.info(TAG + " 已连上 scrcpy WS，发送 " + registerType);
            try {
                // Copied through toString so that adding "type" leaves the shared registration,
                // also used by heartbeats and the acknowledgement check, unchanged.
                JSONObject o = registration == null ? new JSONObject() : new JSONObject(registration.toString());
                o.put("type", registerType);
                send(o.toString());
            } catch (Exception e) {
                GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" 发送注册失败: "));
            }
        }

        @Override
        public void onMessage(String message) {
            synchronized (lock) {
                // Text from a stale connection is dropped entirely, including the listener
                // callback.
                if (destroyed || client != this) {
                    return;
                }
                try {
                    JSONObject response = new JSONObject(message);
                    if ("gatewayWorkerRegisterOk".equals(response.optString("type"))) {
                        // The acknowledgement must match our generation, protocol and build.
                        boolean accepted = registration != null
                                && response.optBoolean("ok", false)
                                && registration.optString("generation", "")
                                .equals(response.optString("generation", ""))
                                && 1 == response.optInt("protocol", -1)
                                && GatewayWorkerProtocol.buildId().equals(response.optString("buildId", ""));
                        if (!accepted) {
                            // 1008 is the WebSocket policy-violation close code; the close reaches
                            // onClose, which schedules another attempt two seconds later.
                            close(1008, "gateway registration rejected");
                            return;
                        }
                        // Repeated acknowledgements do not restart the heartbeat or call
                        // onConnected again.
                        if (!registered) {
                            registered = true;
                            startHeartbeat();
                            Listener l = listener;
                            if (l != null) {
                                l.onConnected();
                            }
                        }
                        // An accepted acknowledgement is consumed here and never reaches the
                        // listener.
                        return;
                    }
                } catch (Exception e) {
                    // Text that is not JSON is logged here and still goes on to the listener
                    // below.
                    Logger.warn(TAG + " 注册响应解析失败: " + e.getMessage());
                }
            }
            // Called outside the lock, so slow listener work does not block threads waiting for
            // it.
            Listener l = listener;
            if (l != null) {
                l.onMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer buf) {
            Listener l = listener;
            if (l != null && buf != null) {
                // Copies the remaining bytes into a new array, so the listener holds data apart
                // from the library's buffer; binary frames skip the current-client and destroyed
                // checks.
                byte[] payload = new byte[buf.remaining()];
                buf.get(payload);
                l.onBinary(payload);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Logger.info(TAG + " WS 关闭 code=" + code + " reason=" + reason + " remote=" + remote);
            synchronized (lock) {
                // A close from a replaced or destroyed connection changes no state and schedules
                // no reconnect.
                if (client != this) {
                    return;
                }
                registered = false;
                client = null;
                if (heartbeatFuture != null) {
                    heartbeatFuture.cancel(false);
                }
                Listener l = listener;
                if (l != null) {
                    l.onDisconnected();
                }
            }
            // Scheduled outside the lock; destroy may already have shut the scheduler down, which
            // scheduleReconnect handles.
            scheduleReconnect();
        }

        @Override
        public void onError(Exception ex) {
            GatewayUtils.logWarn(new StringBuilder(TAG).append(" WS 错误: "), ex == null ? "" : ex.getMessage());
        }
    }
}
