/*
 * Runs a loopback WebSocket listener and a cloudflared child process that publishes it through a
 * Cloudflare tunnel, so remote clients can reach per-session control and video channels. start
 * either joins a session to a relay that is already running with the same configuration, or starts
 * a RelayListener, launches cloudflared and reads its output until the tunnel is reachable, then
 * publishes a ready status with each session's relay URL. RelayListener routes each connection by
 * path to that session's RelayWebSocketServer, which authenticates control and video roles, posts
 * client commands to Callback on the main handler, and drains outbound video frames in order on
 * ioExecutor. The sessions map, server, cloudflaredProcess, activeSession and readyBaseUrl are
 * shared by every thread, and the timers and posted tasks recheck them before acting so that work
 * left over from a stopped relay does nothing.
 */
package com.valvivik.scrcpy.gateway;

import android.os.Handler;
import android.os.SystemClock;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.ProcessCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScrcpyTunnelRelayManager {
    private static final String TAG = "Scrcpy/TunnelRelay";
    /**
     * Local port for named tunnels when the payload gives no positive localRelayPort; quick
     * tunnels ignore it and take a free loopback port.
     */
    private static final int DEFAULT_LOCAL_RELAY_PORT = 35927;
    private static final long IDLE_CHECK_INTERVAL_MS = 60_000L;
    private static final long PROCESS_DESTROY_WAIT_MS = 2_000L;
    private static final long NAMED_READY_TIMEOUT_MS = 20_000L;
    /**
     * One hour of no relay activity before the idle watchdog ends a session.
     */
    private static final long RELAY_IDLE_TIMEOUT_MS = 60L * 60L * 1000L;
    /**
     * Finds the quick-tunnel URL in cloudflared output; the negative lookahead skips hosts that
     * begin with "api.".
     */
    private static final Pattern TRY_CLOUDFLARE_URL = Pattern.compile("https://(?!api\\.)[-a-zA-Z0-9]+\\.trycloudflare\\.com");
    /**
     * Case-insensitive match for the output line that marks a named tunnel as registered, which is
     * the named-mode ready signal.
     */
    private static final Pattern TUNNEL_REGISTERED = Pattern.compile("registered tunnel connection|connection registered", Pattern.CASE_INSENSITIVE);

    /**
     * Every method here is invoked through mainHandler.post, so implementations run on the
     * handler's thread and never on socket or executor threads.
     */
    public interface Callback {
        void onRelayJsonCommand(JSONObject command, String sessionId);

        void onRelayBinaryCommand(byte[] data, String sessionId);

        void onRelayClosed(String sessionId);
    }

    private final Handler mainHandler;
    private final Callback callback;
    /**
     * Runs the cloudflared output reader, the warm-up delay, the idle watchdogs, the named-ready
     * timeout, process killing and the video drain tasks.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    /**
     * Keyed by sessionId; a session counts as live only while its own handler is in this map (see
     * isActive), so removing it disarms the timers and posted tasks that belong to it.
     */
    private final Map<String, RelayWebSocketServer> sessions = new ConcurrentHashMap<>();
    /**
     * Non-null while a listener is running; together with activeSession it decides whether start
     * takes the join path or the fresh-start path.
     */
    private volatile RelayListener server;
    private volatile Process cloudflaredProcess;
    /**
     * The session that started the current listener and process; timers and the output reader
     * compare against it by identity to learn whether they are stale.
     */
    private volatile RelaySession activeSession;
    /**
     * Set once the tunnel is reachable and cleared by stop; a session that joins later publishes
     * ready at once if this is already set.
     */
    private volatile String readyBaseUrl;

    public ScrcpyTunnelRelayManager(Handler mainHandler, Callback callback) {
        this.mainHandler = mainHandler;
        this.callback = callback;
    }

    public void start(JSONObject command, String defaultSessionId, String defaultRequestId) {
        RelaySession session = RelaySession.from(command, defaultSessionId, defaultRequestId);
        // Both ids are required because the token is checked during relay authentication and the
        // id is the routing path; nothing is registered when either is empty.
        if (session.sessionId.isEmpty() || session.sessionToken.isEmpty()) {
            publishStatus(session, "failed", null, "invalid_command", "relay 启动命令缺少 sessionId/sessionToken");
            return;
        }
        // A shared session whose access has already lapsed is dropped with no status published.
        if (session.sharedAccess != null && !hasSharedAccess(session)) return;
        // A repeated start for a registered sessionId is ignored, so the first session object
        // stays the one that timers and routes refer to.
        if (sessions.containsKey(session.sessionId)) return;
        // Join path: a second session may share the running relay only if its mode matches and,
        // for named tunnels, its hostname and port also match. For example, a named start arriving
        // while a quick tunnel runs gets relay_configuration_conflict.
        if (server != null && activeSession != null) {
            if (activeSession.named != session.named
                    || (session.named
                    && (!activeSession.hostname.equals(session.hostname)
                    || activeSession.localRelayPort != session.localRelayPort))) {
                publishStatus(session, "failed", null, "relay_configuration_conflict", "中继配置已变化，请稍后重试");
                return;
            }
            // The joining session gets its own handler but shares the listener, the process and
            // readyBaseUrl.
            sessions.put(session.sessionId, new RelayWebSocketServer(session));
            if (session.sharedAccess != null) watchSharedAccess(session);
            scheduleIdleWatchdog(session);
            // If the tunnel is not ready yet, the readiness code publishes ready for every
            // registered session later, this one included.
            if (readyBaseUrl != null) publishSessionReady(session);
            return;
        }
        // Fresh-start path: no listener is running, so the binary must be found before anything is
        // bound.
        File binary = findCloudflaredBinary();
        if (binary == null || !binary.exists()) {
            publishStatus(session, "failed", null, "cloudflared_not_found", "未找到 cloudflared，请先放到应用私有目录 files/bin/cloudflared");
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        binary.setExecutable(true);
        // A named relay needs a hostname because its ready URL is built from it rather than read
        // from cloudflared output.
        if (session.named && session.hostname.isEmpty()) {
            publishStatus(session, "failed", null, "invalid_command", "named relay 缺少 hostname");
            return;
        }
        try {
            // Named tunnels use the configured port (35927 by default); quick tunnels use the free
            // loopback port returned by allocateLoopbackPort.
            int localPort = session.named ? session.localRelayPort : allocateLoopbackPort();
            RelayListener newRelayServer = new RelayListener(localPort);
            // Registered before the listener starts, so a connection arriving early still routes,
            // and isActive holds for timers. If starting fails, the catch calls stop, which closes
            // the listener and the sessions registered here.
            sessions.put(session.sessionId, new RelayWebSocketServer(session));
            // Assigned before start so that stop, reached through the catch, can close this
            // listener even if it never started.
            server = newRelayServer;
            // Address reuse lets a restarted relay bind its port again while the old socket is
            // still lingering in TIME_WAIT.
            newRelayServer.setReuseAddr(true);
            newRelayServer.start();
            // Throws when onStart has not fired within 2 seconds or onError fired first, which
            // sends control to the catch and tears everything down.
            newRelayServer.awaitStarted(2000L);
            // activeSession is set only after the listener is confirmed, so a failed start leaves
            // the next start on the fresh-start path.
            activeSession = session;
            if (session.sharedAccess != null) watchSharedAccess(session);
            publishStatus(session, "starting", null, null, "cloudflared 正在启动");

            ProcessBuilder processBuilder;
            // Named mode runs the tunnel with its token; quick mode points cloudflared at the
            // local listener's HTTP address.
            if (session.named) {
                processBuilder = new ProcessBuilder(
                        binary.getAbsolutePath(),
                        "--no-autoupdate",
                        "tunnel",
                        "run",
                        "--token",
                        session.tunnelToken
                );
                Logger.info(TAG + " 启动 named tunnel hostname=" + session.hostname + " port=" + localPort);
            } else {
                processBuilder = new ProcessBuilder(
                        binary.getAbsolutePath(),
                        "tunnel",
                        "--url",
                        "http://127.0.0.1:" + localPort,
                        "--no-autoupdate"
                );
                Logger.info(TAG + " 启动 quick tunnel(开发诊断) port=" + localPort);
            }
            // Merges stderr into stdout so readCloudflaredOutput sees every log line through one
            // stream and the child never blocks on an unread pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            cloudflaredProcess = process;
            // The reader detects readiness and, when the output ends, stops the relay.
            ioExecutor.execute(() -> readCloudflaredOutput(process, session));
            // Only named tunnels get a registration deadline; quick tunnels become ready only when
            // their URL shows up in the output.
            if (session.named) scheduleNamedReadyTimeout(session);
            scheduleIdleWatchdog(session);
        } catch (Exception e) {
            Logger.warn(TAG + " 启动 tunnel relay 失败: " + e.getMessage());
            publishStatus(session, "failed", null, "relay_start_failed", e.getMessage());
            // If the failure comes before activeSession is set, stop publishes no status of its
            // own, but closeSession still publishes "stopped" for the session registered above.
            stop("start_failed");
        }
    }

    /**
     * Closes one session; once the last one is gone the whole relay stops and the same message is
     * reported as the stop reason.
     */
    public void stopSession(String sessionId, String message) {
        closeSession(sessionId, message);
        if (sessions.isEmpty()) stop(message);
    }

    public boolean isSharedSession(String sessionId) {
        RelayWebSocketServer session = sessions.get(sessionId);
        return session != null && session.session.sharedAccess != null;
    }

    public void updateSharedAccess(JSONObject payload) {
        // Iterates a snapshot because updateSharedAccess can call stopSession, which removes
        // entries from the map.
        for (RelayWebSocketServer relay : new ArrayList<>(sessions.values())) {
            updateSharedAccess(relay.session, payload);
        }
    }

    /**
     * Clears server first so that a start arriving during teardown takes the fresh-start path and
     * does not join a dying relay.
     */
    public void stop(String reason) {
        RelayListener currentServer = server;
        server = null;
        if (currentServer != null) {
            for (WebSocket connection : new ArrayList<>(currentServer.getConnections())) {
                // Open connections are dropped with code 1008 before the listener is given 500 ms
                // to stop.
                connection.closeConnection(1008, "remote_session_closed");
            }
            try {
                currentServer.stop(500);
            } catch (Exception ignored) {
            }
        }
        Process process = cloudflaredProcess;
        cloudflaredProcess = null;
        if (process != null) {
            // The kill runs on ioExecutor so the caller, often the main thread, does not wait up
            // to PROCESS_DESTROY_WAIT_MS.
            ioExecutor.execute(() -> killProcess(process));
        }
        // Each closed session publishes its own "stopped" status and posts onRelayClosed.
        for (String sessionId : new ArrayList<>(sessions.keySet())) closeSession(sessionId, "tunnel stopped");
        readyBaseUrl = null;
        RelaySession previous = activeSession;
        activeSession = null;
        // A null reason or "restart" suppresses the relay-level stopped status; the per-session
        // statuses above are still published.
        if (previous != null && reason != null && !"restart".equals(reason)) {
            publishStatus(previous, "stopped", null, null, reason);
        }
    }

    /**
     * Same teardown as stop, except that the process is killed on the calling thread because the
     * executor is shut down immediately afterwards, and a "destroy" status is always published for
     * the active session.
     */
    public void destroy() {
        RelayListener currentServer = server;
        server = null;
        if (currentServer != null) {
            for (WebSocket connection : new ArrayList<>(currentServer.getConnections())) {
                connection.closeConnection(1008, "remote_session_closed");
            }
            try {
                currentServer.stop(500);
            } catch (Exception ignored) {
            }
        }
        Process process = cloudflaredProcess;
        cloudflaredProcess = null;
        if (process != null) killProcess(process);
        for (String sessionId : new ArrayList<>(sessions.keySet())) closeSession(sessionId, "tunnel stopped");
        readyBaseUrl = null;
        RelaySession previous = activeSession;
        activeSession = null;
        if (previous != null) publishStatus(previous, "stopped", null, null, "destroy");
        // Interrupts the running watchdogs, warm-up waits and drain loops; their interrupt
        // handlers return without acting.
        ioExecutor.shutdownNow();
    }

    /**
     * Returns false when no session has this id or its control socket is absent or closed.
     */
    public boolean sendJsonResponse(String sessionId, JSONObject payload) {
        RelayWebSocketServer session = sessions.get(sessionId);
        return session != null && session.sendJson(sessionId, payload);
    }

    /**
     * Returns false for an unknown id; otherwise the result of the session's sendBinary, which
     * includes video buffering and cap checks.
     */
    public boolean sendBinaryResponse(String sessionId, byte[] payload) {
        RelayWebSocketServer session = sessions.get(sessionId);
        return session != null && session.sendBinary(sessionId, payload);
    }

    private void closeSession(String sessionId, String message) {
        // Removing the entry first makes isActive false, so posted tasks and timers for this
        // session stop acting even before the channels finish closing.
        RelayWebSocketServer session = sessions.remove(sessionId);
        if (session == null) return;
        session.closeChannels();
        publishStatus(session.session, "stopped", null, null, message);
        mainHandler.post(() -> callback.onRelayClosed(sessionId));
    }

    private int allocateLoopbackPort() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket is closed at once and the
        // port number is handed to the RelayListener.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return serverSocket.getLocalPort();
        }
    }

    private File findCloudflaredBinary() {
        // The path comes from a system property with a fixed fallback; null is returned when
        // nothing exists there.
        String configuredPath = System.getProperty(
                "valvivik.cloudflared.path",
                "/data/local/tmp/valvivik-cloudflare/cloudflared"
        );
        File configured = new File(configuredPath);
        if (configured.exists()) {
            //noinspection ResultOfMethodCallIgnored
            configured.setExecutable(true);
            return configured;
        }
        return null;
    }

    // Hex-encoded SHA-256 of the file contents, or an empty string on failure.
    private static String sha256Hex(File file) {
        // Reads the file in 64 KiB chunks, then writes each hash byte as two hex digits, high
        // nibble first; for example a byte of 0xA7 becomes "a7". Any exception, such as an
        // unreadable file, yields the empty string.
        try (InputStream stream = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(Character.forDigit(b >> 4 & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void readCloudflaredOutput(Process process, RelaySession session) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Loops until the child closes its output, which normally means cloudflared has
            // exited.
            while ((line = reader.readLine()) != null) {
                Logger.info(TAG + " cloudflared: " + line);
                if (session.named) {
                    // Named mode becomes ready on the first registration line; later lines are
                    // skipped once the starting session's ready flag is set.
                    if (!session.readyPublished && TUNNEL_REGISTERED.matcher(line).find()) {
                        publishNamedReady(session);
                    }
                    continue;
                }
                Matcher matcher = TRY_CLOUDFLARE_URL.matcher(line);
                if (matcher.find()) {
                    // Quick mode hands every matching URL to the warm-up step, which returns early
                    // once ready has been published.
                    publishReadyAfterTunnelWarmup(session, matcher.group());
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG + " 读取 cloudflared 输出失败: " + e.getMessage());
        } finally {
            // Stops the relay only if this reader still belongs to the current session and
            // process, and checks again on the main thread because a stop or restart may have
            // happened in the meantime.
            if (activeSession == session && process == cloudflaredProcess) {
                mainHandler.post(() -> {
                    if (activeSession == session && process == cloudflaredProcess) {
                        stop("cloudflared_exited");
                    }
                });
            }
        }
    }

    private void publishNamedReady(RelaySession session) {
        // Ignores a registration line that arrives after the session was replaced or the process
        // cleared.
        if (activeSession != session || cloudflaredProcess == null) return;
        readyBaseUrl = "wss://" + session.hostname;
        // Publishes for every registered session, covering sessions that joined before
        // registration; each one publishes at most once.
        for (RelayWebSocketServer relay : sessions.values()) publishSessionReady(relay.session);
    }

    private void publishReadyAfterTunnelWarmup(RelaySession session, String url) {
        if (session.readyPublished) return;
        // Waits 2.5 seconds after the URL appears before announcing it, then checks again that the
        // same session and process are still current and ready has not been published.
        ioExecutor.execute(() -> {
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            if (activeSession != session
                    || cloudflaredProcess == null
                    || session.readyPublished) {
                return;
            }
            readyBaseUrl = url.replaceFirst("^https://", "wss://");
            for (RelayWebSocketServer relay : sessions.values()) publishSessionReady(relay.session);
        });
    }

    /**
     * Publishes at most once per session and restarts the idle clock, so the hour counts from
     * ready. The relay URL is readyBaseUrl plus /valvivik/remote/session/ plus sessionId.
     */
    private void publishSessionReady(RelaySession session) {
        if (!isActive(session) || session.readyPublished || readyBaseUrl == null) return;
        session.readyPublished = true;
        session.lastActivityElapsedMs = System.currentTimeMillis();
        publishStatus(session, "ready", readyBaseUrl + "/valvivik/remote/session/" + session.sessionId, null, null);
    }

    private void killProcess(Process process) {
        // Destroys the process and waits up to PROCESS_DESTROY_WAIT_MS; a false result is only
        // logged.
        boolean stopped = ProcessCompat.destroyProcess(
                process,
                TAG,
                "cloudflared_stop",
                PROCESS_DESTROY_WAIT_MS);
        if (!stopped) {
            Logger.warn(TAG + " cloudflared 停止后仍存活，等待系统回收");
        }
    }

    private void scheduleIdleWatchdog(RelaySession session) {
        // One watchdog runs per session and wakes every 60 seconds, so a session closes between 60
        // and about 61 minutes after its last recorded activity.
        ioExecutor.execute(() -> {
            while (isActive(session) && cloudflaredProcess != null) {
                try {
                    Thread.sleep(IDLE_CHECK_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Checked again after the sleep because the session or the process may have ended
                // while it slept.
                if (!isActive(session) || cloudflaredProcess == null) return;
                if (System.currentTimeMillis() - session.lastActivityElapsedMs >= RELAY_IDLE_TIMEOUT_MS) {
                    // Publishes the timeout reason itself; stopSession then adds its own "stopped"
                    // status through closeSession.
                    publishStatus(session, "stopped", null, "relay_idle_timeout", "relay 空闲超过 3600 秒，自动断开");
                    mainHandler.post(() -> {
                        if (isActive(session)) stopSession(session.sessionId, "relay_idle_timeout");
                    });
                    return;
                }
            }
        });
    }

    private void scheduleNamedReadyTimeout(RelaySession session) {
        ioExecutor.execute(() -> {
            try {
                // Gives cloudflared 20 seconds to register before the named relay is failed.
                Thread.sleep(NAMED_READY_TIMEOUT_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            // Does nothing once ready was reached or a different session became active; the same
            // condition is checked again on the main thread before stopping.
            if (activeSession != session || readyBaseUrl != null) return;
            publishStatus(session, "failed", null, "tunnel_register_timeout", "cloudflared 在 20 秒内未注册隧道连接");
            mainHandler.post(() -> {
                if (activeSession == session && readyBaseUrl == null) stop("tunnel_register_timeout");
            });
        });
    }

    /**
     * Compares by identity, so a new session object registered under the same id does not keep the
     * old session's timers alive.
     */
    private boolean isActive(RelaySession session) {
        RelayWebSocketServer relay = sessions.get(session.sessionId);
        return relay != null && relay.session == session;
    }

    private void publishStatus(RelaySession session, String status, String relayUrl, String code, String message) {
        // Optional fields are added only when non-null, and every exception, including a failing
        // publishResponse, is logged and swallowed so that callers are never interrupted.
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "tunnelRelayStatus");
            payload.put("provider", "cloudflare");
            payload.put("status", status);
            if (relayUrl != null) payload.put("relayUrl", relayUrl);
            if (code != null) payload.put("code", code);
            if (message != null) payload.put("message", message);
            // The logged code is the return value of publishResponse, addressed by the session's
            // sessionId and requestId.
            Logger.info(TAG + " 已发布 tunnel relay 状态 status=" + status + " code="
                    + ScrcpyGatewayNative.publishResponse(
                    session.sessionId,
                    session.requestId,
                    payload.toString()
            ));
        } catch (Exception e) {
            Logger.warn(TAG + " 发布 tunnel relay 状态失败: " + e.getMessage());
        }
    }

    /**
     * Holds one session's parameters; the ids and tunnel settings are fixed at construction, while
     * access times, the ready flag and the activity time change as the relay runs.
     */
    public static final class RelaySession {
        final String sessionId;
        final String requestId;
        final String sessionToken;
        final String hostname;
        final String tunnelToken;
        final int localRelayPort;
        final boolean named;
        /**
         * Non-null marks a shared session, which adds access-expiry and command-policy checks on
         * every path.
         */
        JSONObject sharedAccess;
        /**
         * Wall-clock end of the shared access; zero when the payload lacks it, which makes
         * hasSharedAccess false.
         */
        long expiresAtMs;
        volatile long verifiedUntilMs;
        /**
         * Deadline on the elapsedRealtime clock, so changes to the wall clock cannot extend or
         * shorten it.
         */
        volatile long permissionDeadline;
        /**
         * Set only by publishSessionReady; it dedups ready statuses and tells the output reader to
         * stop looking.
         */
        volatile boolean readyPublished;
        /**
         * Holds System.currentTimeMillis values; updated on client messages, sends, authentication
         * and ready, and read by the idle watchdog.
         */
        volatile long lastActivityElapsedMs;

        public RelaySession(
                String sessionId,
                String requestId,
                String sessionToken,
                String hostname,
                String tunnelToken,
                int localRelayPort
        ) {
            this.sessionId = sessionId == null ? "" : sessionId;
            this.requestId = requestId == null ? "" : requestId;
            this.sessionToken = sessionToken == null ? "" : sessionToken;
            this.hostname = hostname == null ? "" : hostname;
            this.tunnelToken = tunnelToken == null ? "" : tunnelToken;
            // A zero or negative port falls back to DEFAULT_LOCAL_RELAY_PORT.
            this.localRelayPort = localRelayPort > 0 ? localRelayPort : DEFAULT_LOCAL_RELAY_PORT;
            // Named mode is chosen solely by a non-empty tunnel token; a hostname alone leaves the
            // session in quick mode.
            this.named = !this.tunnelToken.isEmpty();
            this.lastActivityElapsedMs = System.currentTimeMillis();
        }

        public static RelaySession from(JSONObject command, String defaultSessionId, String defaultRequestId) {
            // sessionId and requestId come from the top level of the command with the given
            // defaults, while every other field comes from the nested payload; a missing payload
            // gives an unnamed session with no shared access.
            JSONObject payload = command.optJSONObject("payload");
            String sessionToken = payload == null ? "" : payload.optString("sessionToken", "");
            String hostname = payload == null ? "" : payload.optString("hostname", "");
            String tunnelToken = payload == null ? "" : payload.optString("tunnelToken", "");
            int localRelayPort = payload == null ? DEFAULT_LOCAL_RELAY_PORT : payload.optInt("localRelayPort", DEFAULT_LOCAL_RELAY_PORT);
            RelaySession session = new RelaySession(
                    command.optString("sessionId", defaultSessionId == null ? "" : defaultSessionId),
                    command.optString("requestId", defaultRequestId == null ? "" : defaultRequestId),
                    sessionToken,
                    hostname,
                    tunnelToken,
                    localRelayPort
            );
            JSONObject sharedAccess = payload == null ? null : payload.optJSONObject("sharedAccess");
            session.sharedAccess = sharedAccess;
            session.verifiedUntilMs = sharedAccess == null ? 0L : sharedAccess.optLong("verifiedUntilMs", 0L);
            // The deadline is now plus the time left until verifiedUntilMs, kept between 0 and 60
            // seconds. Verified 30 seconds ahead gives 30 seconds; 5 minutes ahead is capped at 60
            // seconds; a past or missing value gives 0, so a shared session fails hasSharedAccess
            // at once.
            session.permissionDeadline = SystemClock.elapsedRealtime()
                    + Math.max(0L, Math.min(60_000L, session.verifiedUntilMs - System.currentTimeMillis()));
            session.expiresAtMs = payload == null ? 0L : payload.optLong("expiresAtMs", 0L);
            return session;
        }
    }

    private boolean hasSharedAccess(RelaySession session) {
        // Both limits must hold: the wall-clock expiry and the monotonic permission deadline.
        return session.expiresAtMs > System.currentTimeMillis()
                && SystemClock.elapsedRealtime() < session.permissionDeadline;
    }

    private void updateSharedAccess(RelaySession session, JSONObject payload) {
        // Non-shared sessions ignore access updates.
        if (session.sharedAccess == null) return;
        JSONArray sessionIds = payload.optJSONArray("sessionIds");
        if (sessionIds == null) return;
        for (int index = 0; index < sessionIds.length(); index++) {
            // Acts only when this session's id appears in the payload's sessionIds list.
            if (!session.sessionId.equals(sessionIds.optString(index))) continue;
            JSONObject access = payload.optJSONObject("access");
            // A listed id with no access object is a revocation and stops the session at once.
            if (access == null) {
                stopSession(session.sessionId, "remote_access_revoked");
                return;
            }
            long verifiedUntilMs = access.optLong("verifiedUntilMs", 0L);
            // Only a later verifiedUntilMs moves the deadline, again capped at 60 seconds ahead,
            // so the session stays alive only while fresh updates keep arriving.
            if (verifiedUntilMs > session.verifiedUntilMs) {
                session.verifiedUntilMs = verifiedUntilMs;
                session.permissionDeadline = SystemClock.elapsedRealtime()
                        + Math.max(0L, Math.min(60_000L, verifiedUntilMs - System.currentTimeMillis()));
            }
        }
    }

    private void watchSharedAccess(RelaySession session) {
        // Checks every 500 ms on the main handler and re-posts itself while the session is live,
        // stopping the session as soon as access lapses.
        mainHandler.postDelayed(() -> {
            if (!isActive(session)) return;
            if (!hasSharedAccess(session)) {
                stopSession(session.sessionId, "remote_access_expired");
                return;
            }
            watchSharedAccess(session);
        }, 500L);
    }

    /**
     * A single listener serves every session of the relay; a connection is tied to a session by
     * its path, and authentication is left to that session's handler.
     */
    public final class RelayListener extends WebSocketServer {
        /**
         * Holds only connections whose path matched a registered session; messages on any other
         * connection are dropped.
         */
        private final Map<WebSocket, RelayWebSocketServer> routes = new ConcurrentHashMap<>();
        /**
         * Released by either onStart or onError, so awaitStarted returns as soon as one of them
         * fires.
         */
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception startError;

        public RelayListener(int port) throws UnknownHostException {
            super(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        public void awaitStarted(long timeoutMs) throws InterruptedException {
            // Throws when the start was not seen in time or an error was recorded; the recorded
            // error becomes the cause.
            if (!started.await(timeoutMs, TimeUnit.MILLISECONDS) || startError != null) {
                throw new IllegalStateException("中继监听失败", startError);
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The query string is dropped before matching. For example,
            // "/valvivik/remote/session/abc?x=1" routes to session "abc".
            String path = handshake.getResourceDescriptor().split("\\?", 2)[0];
            // Anything after the prefix is taken as the session id; a path without the prefix, or
            // with an unregistered id, gets a 1008 close.
            RelayWebSocketServer target = path.startsWith("/valvivik/remote/session/")
                    ? sessions.get(path.substring("/valvivik/remote/session/".length()))
                    : null;
            if (target == null) {
                conn.close(1008, "remote_session_unavailable");
                return;
            }
            // The route exists before authentication; the session's handler treats the first text
            // message as the auth request.
            routes.put(conn, target);
            target.onOpen(conn, handshake);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // Removing the route first means late messages on a closing connection are ignored.
            RelayWebSocketServer target = routes.remove(conn);
            if (target != null) target.onClose(conn, code, reason, remote);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            RelayWebSocketServer target = routes.get(conn);
            if (target != null) target.onMessage(conn, message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            RelayWebSocketServer target = routes.get(conn);
            if (target != null) target.onMessage(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // Records the error and releases the latch; once the start has already been counted
            // down, the release has no further effect.
            startError = ex;
            started.countDown();
        }
    }

    /**
     * Per-session endpoint with at most one control socket and one video socket. Outbound video
     * frames wait in pendingVideoFrames until a video socket is authenticated, are then replayed
     * into runningVideoFrames, and one drain task sends them in order; the queues and counters are
     * guarded by this object's monitor.
     */
    public final class RelayWebSocketServer {
        private static final String ROLE_CONTROL = "control";
        private static final String ROLE_VIDEO = "video";
        private static final byte SCRCPY_CONTROL_RESET_VIDEO = 17;
        /**
         * Backpressure thresholds: more than 6 queued frames, more than 1 MiB queued, or an oldest
         * frame older than 250 ms triggers a warning and a reset request without dropping frames.
         */
        private static final int MAX_RUNNING_VIDEO_FRAMES = 6;
        private static final long MAX_RUNNING_VIDEO_AGE_MS = 250L;
        /**
         * Hard caps, 600 frames or 8 MiB, applied separately to the pending buffer and to the
         * running queue.
         */
        private static final int MAX_PENDING_VIDEO_FRAMES = 600;
        private static final int MAX_PENDING_VIDEO_BYTES = 8 * 1024 * 1024;
        private static final int MAX_RUNNING_VIDEO_BYTES = 2 * 512 * 1024;
        private static final long VIDEO_METRIC_INTERVAL_MS = 3_000L;
        private static final long RESET_VIDEO_INTERVAL_MS = 1_000L;

        private final RelaySession session;
        private final ArrayDeque<byte[]> pendingVideoFrames = new ArrayDeque<>();
        private final ArrayDeque<RelayVideoFrame> runningVideoFrames = new ArrayDeque<>();
        private volatile WebSocket controlSocket;
        private volatile WebSocket videoSocket;
        private int pendingVideoBytes;
        private int runningVideoBytes;
        /**
         * True only after the pending frames were replayed for the current video socket; until
         * then sendBinary keeps buffering, so no new frame can overtake a buffered one.
         */
        private boolean videoStartupReplayComplete;
        /**
         * Ensures that at most one drain task runs at a time.
         */
        private boolean runningVideoSenderScheduled;
        private long relayVideoReceivedFrames;
        private long relayVideoSentFrames;
        private long relayVideoSocketSendAttempts;
        private long relayVideoResetVideoRequests;
        private long relayVideoLastMetricAtMs;
        private long relayVideoLastBackpressureWarnAtMs;
        private long relayVideoLastResetVideoAtMs;

        public RelayWebSocketServer(RelaySession session) {
            this.session = session;
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Logger.info(TAG + " relay WebSocket 已连接 path=" + handshake.getResourceDescriptor());
        }

        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String closedRole = null;
            // A lost control socket ends the session unless a new control socket has authenticated
            // before the posted check runs.
            if (conn == controlSocket) {
                controlSocket = null;
                closedRole = ROLE_CONTROL;
                mainHandler.post(() -> {
                    if (isActive(session) && controlSocket == null) {
                        stopSession(session.sessionId, "control disconnected");
                    }
                });
            }
            if (conn == videoSocket) {
                // Checked again under the lock; clearing the replay flag sends later frames back
                // to the pending buffer until a new video socket authenticates.
                synchronized (this) {
                    if (conn == videoSocket) {
                        videoSocket = null;
                        videoStartupReplayComplete = false;
                        clearRunningVideoQueue();
                        closedRole = ROLE_VIDEO;
                    }
                }
            }
            Logger.info(TAG + " relay WebSocket 关闭 role=" + closedRole + " code=" + code + " reason=" + reason);
        }

        public void onMessage(WebSocket conn, String message) {
            // Activity is recorded before authentication, so unauthenticated text also holds off
            // the idle watchdog.
            session.lastActivityElapsedMs = System.currentTimeMillis();
            try {
                JSONObject request = new JSONObject(message);
                // Any connection that has not taken a role yet is treated as authenticating.
                if (conn != controlSocket && conn != videoSocket) {
                    handleAuth(conn, request);
                    return;
                }
                if (conn == videoSocket) {
                    conn.close(1008, "video_role_text_not_allowed");
                    return;
                }
                // Shared sessions forward only while access is valid and the command is allowed by
                // RemoteSharedCommandPolicy or counts as preparation under
                // RemoteScrcpyCompatibility.
                if (session.sharedAccess != null && (!hasSharedAccess(session)
                        || (!RemoteSharedCommandPolicy.allows(request) && !RemoteScrcpyCompatibility.isPreparation(request)))) {
                    conn.close(1008, "remote_access_denied");
                    return;
                }
                mainHandler.post(() -> {
                    if (!isActive(session)) return;
                    callback.onRelayJsonCommand(request, session.sessionId);
                });
            } catch (Exception e) {
                Logger.warn(TAG + " 处理 relay JSON 失败: " + e.getMessage());
            }
        }

        public void onMessage(WebSocket conn, ByteBuffer message) {
            if (message == null) return;
            if (session.sharedAccess != null && !hasSharedAccess(session)) {
                conn.close(1008, "remote_access_expired");
                return;
            }
            if (conn == videoSocket) {
                conn.close(1008, "video_role_upload_not_allowed");
                return;
            }
            // Binary data from an unauthenticated connection is dropped silently.
            if (conn != controlSocket) return;
            session.lastActivityElapsedMs = System.currentTimeMillis();
            // Copied out so the posted task does not depend on the buffer once this method has
            // returned.
            byte[] data = new byte[message.remaining()];
            message.get(data);
            mainHandler.post(() -> {
                if (!isActive(session)) return;
                // Access is checked again on the main thread because it can lapse between receipt
                // and dispatch.
                if (session.sharedAccess != null && !hasSharedAccess(session)) return;
                callback.onRelayBinaryCommand(data, session.sessionId);
            });
        }

        public boolean sendJson(String sessionId, JSONObject payload) {
            // Only the control socket carries JSON replies.
            if (!session.sessionId.equals(sessionId)) return false;
            WebSocket socket = controlSocket;
            if (socket == null || !socket.isOpen()) return false;
            socket.send(payload.toString());
            session.lastActivityElapsedMs = System.currentTimeMillis();
            return true;
        }

        public boolean sendBinary(String sessionId, byte[] data) {
            if (!session.sessionId.equals(sessionId)) return false;
            // Data without the video prefix goes to the control socket, since
            // socketForOutboundBinary returns the video socket only for video-prefixed data.
            if (!isRelayScreenVideoDatagramFrame(data)) {
                WebSocket socket = socketForOutboundBinary(data);
                if (socket == null || !socket.isOpen()) return false;
                socket.send(data);
                session.lastActivityElapsedMs = System.currentTimeMillis();
                return true;
            }
            synchronized (this) {
                // Before the video socket is ready, frames go to the pending buffer, and false
                // means that buffer is full.
                if (!isVideoSocketReadyLocked()) {
                    return bufferPendingVideoFrameLocked(data);
                }
                if (runningVideoFrames.size() >= MAX_PENDING_VIDEO_FRAMES
                        || (long) runningVideoBytes + data.length > MAX_PENDING_VIDEO_BYTES) {
                    Logger.warn(TAG + " 本路中继视频达到内存上限，结束屏幕流 sessionId=" + session.sessionId);
                    clearRunningVideoQueue();
                    return false;
                }
                enqueueRunningVideoFrameLocked(createRawRelayVideoFrame(data));
            }
            // Scheduled outside the lock; scheduleRunningVideoSender takes the lock itself and
            // starts a drain only if none is running.
            scheduleRunningVideoSender();
            return true;
        }

        /**
         * Closes both sockets immediately with code 1000 and drops every queued and buffered
         * frame.
         */
        public void closeChannels() {
            WebSocket control = controlSocket;
            if (control != null) control.closeConnection(1000, "remote_session_closed");
            WebSocket video = videoSocket;
            if (video != null) video.closeConnection(1000, "remote_session_closed");
            synchronized (this) {
                clearRunningVideoQueue();
                pendingVideoFrames.clear();
                pendingVideoBytes = 0;
            }
        }

        private WebSocket socketForOutboundBinary(byte[] data) {
            if (isRelayScreenVideoDatagramFrame(data)) {
                WebSocket video = videoSocket;
                if (video != null && video.isOpen()) {
                    return video;
                }
            }
            return controlSocket;
        }

        private void handleAuth(WebSocket conn, JSONObject request) throws JSONException {
            String closeReason = null;
            // Checks run in order: shared expiry, then message type, then token, then role; the
            // first failing check picks the 1008 close reason.
            if (session.sharedAccess != null && !hasSharedAccess(session)) {
                closeReason = "remote_access_expired";
            } else if (!"relayAuth".equals(request.optString("type", ""))) {
                closeReason = "relay_auth_required";
            } else if (!session.sessionToken.equals(request.optString("sessionToken", ""))) {
                closeReason = "session_token_invalid";
            } else {
                // A missing role defaults to control.
                String role = request.optString("role", ROLE_CONTROL);
                if (!ROLE_CONTROL.equals(role) && !ROLE_VIDEO.equals(role)) {
                    closeReason = "relay_role_invalid";
                } else {
                    WebSocket previousSocket;
                    if (ROLE_VIDEO.equals(role)) {
                        synchronized (this) {
                            previousSocket = videoSocket;
                            videoSocket = conn;
                            videoStartupReplayComplete = false;
                        }
                    } else {
                        previousSocket = controlSocket;
                        controlSocket = conn;
                    }
                    // The new socket is stored before the old one is closed, so the old socket's
                    // onClose no longer matches the current socket and neither ends the session
                    // nor clears the video queue.
                    if (previousSocket != null && previousSocket != conn && previousSocket.isOpen()) {
                        previousSocket.close(1000, "role_replaced");
                    }
                    JSONObject response = new JSONObject();
                    response.put("type", "relayAuthOk");
                    response.put("sessionId", session.sessionId);
                    response.put("role", role);
                    conn.send(response.toString());
                    session.lastActivityElapsedMs = System.currentTimeMillis();
                    if (ROLE_CONTROL.equals(role)) {
                        publishStatus(session, "connected", null, null, null);
                    } else {
                        Logger.info(TAG + " relay video role 已鉴权 sessionId=" + session.sessionId);
                        // Replays buffered frames, starts the sender and asks for a keyframe so
                        // the new viewer can begin decoding, subject to the one-second reset
                        // throttle.
                        replayPendingVideoFrames(conn);
                        scheduleRunningVideoSender();
                        synchronized (this) {
                            requestResetVideoLocked("video_role_ready");
                        }
                    }
                    return;
                }
            }
            conn.close(1008, closeReason);
        }

        private void replayPendingVideoFrames(WebSocket conn) {
            int count;
            int bytes;
            synchronized (this) {
                // If the socket was replaced or closed before the replay, the pending frames stay
                // buffered and the flag stays false.
                if (conn == null || conn != videoSocket || !conn.isOpen()) {
                    videoStartupReplayComplete = false;
                    return;
                }
                count = pendingVideoFrames.size();
                bytes = pendingVideoBytes;
                // Buffered frames are moved in arrival order, ahead of any frame sent after the
                // replay flag is set.
                for (byte[] frame : pendingVideoFrames) {
                    enqueueRunningVideoFrameLocked(createRawRelayVideoFrame(frame));
                }
                pendingVideoFrames.clear();
                pendingVideoBytes = 0;
                videoStartupReplayComplete = true;
            }
            Logger.info(TAG + " 回放 relay video 启动缓冲帧 count=" + count
                    + " bytes=" + bytes + " sessionId=" + session.sessionId);
            scheduleRunningVideoSender();
            session.lastActivityElapsedMs = System.currentTimeMillis();
        }

        private boolean bufferPendingVideoFrameLocked(byte[] data) {
            // Null or empty data is accepted and discarded.
            if (data == null || data.length == 0) return true;
            if (pendingVideoFrames.size() >= MAX_PENDING_VIDEO_FRAMES
                    || (long) pendingVideoBytes + data.length > MAX_PENDING_VIDEO_BYTES) {
                Logger.warn(TAG + " relay video 启动缓冲已满，拒绝破坏可靠流 sessionId=" + session.sessionId
                        + " pendingFrames=" + pendingVideoFrames.size()
                        + " pendingBytes=" + pendingVideoBytes
                        + " incomingBytes=" + data.length);
                return false;
            }
            // The copy keeps the buffered frame independent of the caller's array.
            final byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            pendingVideoFrames.addLast(copy);
            pendingVideoBytes += copy.length;
            return true;
        }

        private boolean isVideoSocketReadyLocked() {
            WebSocket socket = videoSocket;
            return socket != null && socket.isOpen() && videoStartupReplayComplete;
        }

        private void enqueueRunningVideoFrameLocked(RelayVideoFrame frame) {
            // Counts the frame for the metrics line, then checks backpressure on the queue
            // including this frame.
            relayVideoReceivedFrames++;
            runningVideoFrames.addLast(frame);
            runningVideoBytes += frame.bytes.length;
            observeRunningVideoBackpressureLocked("enqueue");
            logRunningVideoMetricsLocked("enqueue");
        }

        private void observeRunningVideoBackpressureLocked(String reason) {
            boolean backpressure = runningVideoFrames.size() > MAX_RUNNING_VIDEO_FRAMES
                    || runningVideoBytes > MAX_RUNNING_VIDEO_BYTES
                    || oldestRunningVideoAgeMsLocked() > MAX_RUNNING_VIDEO_AGE_MS;
            if (!backpressure) return;
            long now = System.currentTimeMillis();
            // The warning is limited to once per 3 seconds, but the reset request below is made
            // every time and throttled separately.
            if (now - relayVideoLastBackpressureWarnAtMs >= VIDEO_METRIC_INTERVAL_MS) {
                relayVideoLastBackpressureWarnAtMs = now;
                Logger.warn(TAG + " relay video 保序队列积压 reason=" + reason
                        + " sessionId=" + session.sessionId
                        + " pendingFrames=" + runningVideoFrames.size()
                        + " pendingBytes=" + runningVideoBytes
                        + " oldestAgeMs=" + oldestRunningVideoAgeMsLocked()
                        + " note=Cloudflare WebSocket 保持原始 stream，不在发送侧丢帧");
            }
            requestResetVideoLocked("ordered_stream_backpressure");
        }

        private long oldestRunningVideoAgeMsLocked() {
            RelayVideoFrame frame = runningVideoFrames.peekFirst();
            // Zero for an empty queue; negative ages from clock changes are raised to zero.
            return frame == null ? 0L : Math.max(0L, System.currentTimeMillis() - frame.createdAtMs);
        }

        private void logRunningVideoMetricsLocked(String reason) {
            long now = System.currentTimeMillis();
            // The first call always logs because the last-log time starts at zero; after that, at
            // most once every 3 seconds.
            if (relayVideoLastMetricAtMs > 0L
                    && now - relayVideoLastMetricAtMs < VIDEO_METRIC_INTERVAL_MS) {
                return;
            }
            relayVideoLastMetricAtMs = now;
            Logger.info(TAG + " relay video 指标 reason=" + reason
                    + " sessionId=" + session.sessionId
                    + " received=" + relayVideoReceivedFrames
                    + " sent=" + relayVideoSentFrames
                    + " pendingFrames=" + runningVideoFrames.size()
                    + " pendingBytes=" + runningVideoBytes
                    + " oldestAgeMs=" + oldestRunningVideoAgeMsLocked()
                    + " sendAttempts=" + relayVideoSocketSendAttempts
                    + " resetRequests=" + relayVideoResetVideoRequests);
        }

        private void requestResetVideoLocked(String reason) {
            long now = System.currentTimeMillis();
            // At most one reset request per second per session.
            if (now - relayVideoLastResetVideoAtMs < RESET_VIDEO_INTERVAL_MS) return;
            relayVideoLastResetVideoAtMs = now;
            relayVideoResetVideoRequests++;
            Logger.warn(TAG + " relay video 请求关键帧恢复 reason=" + reason
                    + " sessionId=" + session.sessionId
                    + " pendingFrames=" + runningVideoFrames.size()
                    + " pendingBytes=" + runningVideoBytes
                    + " oldestAgeMs=" + oldestRunningVideoAgeMsLocked());
            // Injected as a one-byte binary command through the same callback that client control
            // data uses.
            mainHandler.post(() -> callback.onRelayBinaryCommand(new byte[]{SCRCPY_CONTROL_RESET_VIDEO}, session.sessionId));
        }

        private boolean isRelayScreenVideoDatagramFrame(byte[] data) {
            // Video is recognized by a fixed three-byte prefix; data shorter than 3 bytes is never
            // video.
            return data != null
                    && data.length >= 3
                    && (data[0] & 0xFF) == 0x01
                    && (data[1] & 0xFF) == 0x40
                    && (data[2] & 0xFF) == 0x03;
        }

        private void scheduleRunningVideoSender() {
            synchronized (this) {
                // The flag is set under the lock, so concurrent callers start only one drain, and
                // an empty queue starts none.
                if (runningVideoSenderScheduled || runningVideoFrames.isEmpty()) {
                    return;
                }
                runningVideoSenderScheduled = true;
            }
            // The drain runs on ioExecutor, so the caller never blocks on socket sends.
            ioExecutor.execute(this::drainRunningVideoQueue);
        }

        private void drainRunningVideoQueue() {
            while (true) {
                WebSocket socket = videoSocket;
                // With no open video socket, the drain stops and leaves the queued frames until
                // the queue is cleared or a later schedule drains them.
                if (socket == null || !socket.isOpen()) {
                    synchronized (this) {
                        runningVideoSenderScheduled = false;
                    }
                    return;
                }
                // While the socket still holds unsent data, the drain waits in 4 ms steps instead
                // of piling more frames into it, and counts the wait toward backpressure.
                if (socket.hasBufferedData()) {
                    synchronized (this) {
                        observeRunningVideoBackpressureLocked("socket_buffered");
                        logRunningVideoMetricsLocked("socket_buffered");
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(4L);
                        continue;
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                final RelayVideoFrame frame;
                synchronized (this) {
                    // Frames are taken one at a time under the lock, and the send happens outside
                    // it, so producers are not blocked by a slow socket.
                    frame = runningVideoFrames.pollFirst();
                    if (frame == null) {
                        runningVideoSenderScheduled = false;
                        logRunningVideoMetricsLocked("idle");
                        return;
                    }
                    runningVideoBytes -= frame.bytes.length;
                }
                try {
                    synchronized (this) {
                        relayVideoSocketSendAttempts++;
                    }
                    socket.send(frame.bytes);
                    session.lastActivityElapsedMs = System.currentTimeMillis();
                    synchronized (this) {
                        relayVideoSentFrames++;
                        logRunningVideoMetricsLocked("send");
                    }
                } catch (Exception e) {
                    // A failed send drops that frame and ends the drain; the next schedule call
                    // starts a new one.
                    synchronized (this) {
                        runningVideoSenderScheduled = false;
                    }
                    Logger.warn(TAG + " relay video 发送失败 sessionId=" + session.sessionId
                            + " error=" + e.getMessage());
                    return;
                }
            }
        }

        /**
         * Each queued frame owns a copy of the caller's bytes.
         */
        private RelayVideoFrame createRawRelayVideoFrame(byte[] data) {
            final byte[] rawFrame = new byte[data.length];
            System.arraycopy(data, 0, rawFrame, 0, data.length);
            return new RelayVideoFrame(rawFrame);
        }

        public final class RelayVideoFrame {
            final byte[] bytes;
            /**
             * Stamped when the frame is queued; the backpressure age check reads it from the
             * oldest frame.
             */
            final long createdAtMs = System.currentTimeMillis();

            private RelayVideoFrame(byte[] bytes) {
                this.bytes = bytes;
            }
        }

        /**
         * Leaves the scheduled flag to the drain already running, which clears it when it finds
         * the queue empty or the socket gone. The pending startup buffer is untouched.
         */
        private synchronized void clearRunningVideoQueue() {
            int droppedFrames = runningVideoFrames.size();
            runningVideoFrames.clear();
            runningVideoBytes = 0;
            if (droppedFrames > 0) {
                Logger.info(TAG + " 清理 relay video 运行队列 sessionId=" + session.sessionId
                        + " pendingFrames=" + droppedFrames);
            }
        }
    }

}
