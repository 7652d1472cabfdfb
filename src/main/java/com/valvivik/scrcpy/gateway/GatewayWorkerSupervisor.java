/*
 * Supervises a separate gateway worker process that is started through app_process from a shell,
 * accepted over a loopback WebSocket, watched by heartbeats and restarted when it fails. Runtime
 * readiness, disconnects, restarts and the 5 second health check all run on the single daemon
 * thread stateExecutor. Each launch gets a fresh random token and the runtime id as its
 * generation, and register() accepts only a hello that matches protocol, build id, parent pid,
 * generation, token and abi. handleLaunchFailure counts failures to choose between a backoff
 * restart, one rollback to the previous runtime generation, and a ten minute circuit. Control
 * commands that arrive before the worker is ready are stored by deferControl and replayed through
 * request(), whose replies are matched by requestId in internalRequests.
 */
package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.handler.RemoteGatewayAutoRecovery;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import app.runtime.ActiveRuntime;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeInfo;
import app.runtime.RuntimeListener;
import app.dispatch.ClientManager;
import app.dispatch.ClientType;

public final class GatewayWorkerSupervisor implements RuntimeListener {
    private static final String TAG = "GatewayWorkerSupervisor";
    /**
     * Time allowed between launchAtMs and a successful register() before checkHealthSafely stops
     * the launch as register_timeout; it is checked only on the 5 second health tick, so the real
     * wait is 15 to about 20 seconds.
     */
    private static final long REGISTER_TIMEOUT_MS = 15000L;
    /**
     * A registered worker counts as ready only while its last accepted heartbeat is at most this
     * old; isWorkerReady and the heartbeat_timeout branch of checkHealthSafely both use it.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 30000L;
    private static final GatewayWorkerSupervisor INSTANCE = new GatewayWorkerSupervisor();
    /**
     * Restart delays indexed by consecutiveFailures minus one and clamped to the last entry: 0 or
     * 1 failures wait 1000 ms, 3 failures wait 5000 ms, and 5 or more wait 60000 ms.
     */
    private static final long[] BACKOFF_MS = new long[]{1000, 2000, 5000, 15000, 60000};

    /**
     * Reply slot for one request() call: completeInternalResponse stores the reply in the volatile
     * field before counting the one-shot latch down, so the waiting caller reads it once await
     * returns true.
     */
    public static final class InternalRequest {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile JSONObject response;

        private InternalRequest() {
        }
    }

    /**
     * Serializes launches, stops, scheduled restarts, deferred generation switches and health
     * checks; a long task such as the launch shell, the 250 ms stop pause or replayDeferredControl
     * (up to 8 s per request) delays everything queued behind it.
     */
    private final ScheduledExecutorService stateExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GatewayWorkerState");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private volatile boolean debug;
    private volatile boolean shutdown;
    private volatile boolean uninstalling;
    private volatile ClientManager clientManager;
    private volatile RuntimeInfo desiredRuntime;
    private volatile WebSocket workerConnection;
    /**
     * Pid from the accepted hello, or 0 while no worker is registered or a launch is waiting for
     * registration; every user treats values of 1 or below as no pid.
     */
    private volatile long workerPid;
    /**
     * Time the launch shell was submitted; 0 means no register timeout is being tracked.
     */
    private volatile long launchAtMs;
    private volatile long lastHeartbeatAtMs;
    /**
     * True from launch submission until register() or stopWorkerLocked clears it; while set,
     * launchWorkerLocked and scheduleLaunch drop further launch requests.
     */
    private volatile boolean launchInProgress;
    /**
     * True while a delayed launchScheduled task is queued on stateExecutor.
     */
    private volatile boolean restartPending;
    /**
     * Held true for the whole of stopWorkerLocked so a disconnect caused by our own stop does not
     * queue a restart.
     */
    private volatile boolean suppressDisconnectRestart;
    /**
     * Last value reported by a worker heartbeat; applyRuntimeReady uses it to delay a generation
     * switch.
     */
    private volatile boolean activeRemoteSession;
    private volatile long lastHeartbeatStatePersistAtMs;
    private volatile long lastMqttAuthRecoveryAtMs;
    private volatile String lastPersistedGatewayState = "";
    /**
     * Token and generation of the most recent launch; a hello must match both, and heartbeats with
     * another generation are dropped.
     */
    private volatile String expectedToken = "";
    private volatile String expectedGeneration = "";
    /**
     * Latest configure and start commands stored while the worker was not ready; a later command
     * of the same type replaces the earlier one.
     */
    private volatile JSONObject deferredConfigure;
    private volatile JSONObject deferredStart;
    /**
     * True from the registration that found stored commands until replayDeferredControl has sent
     * them.
     */
    private volatile boolean registrationFlushingDeferred;
    /**
     * Deadline set at the first deferral of a generation switch, 120 s later; 0 when no switch is
     * being deferred.
     */
    private volatile long runtimeSwitchDeadlineMs;
    private final ConcurrentHashMap<String, InternalRequest> internalRequests = new ConcurrentHashMap<>();
    /**
     * Launch failures since the last accepted registration or generation change; it selects the
     * backoff delay, allows a rollback from 2 and opens the circuit from 6.
     */
    private int consecutiveFailures;
    /**
     * Limits rollback to the previous generation to one attempt until a registration or a
     * generation change clears it.
     */
    private boolean rollbackAttempted;
    /**
     * While the current time is before this value, scheduleRestart ignores every reason except
     * circuit_recover.
     */
    private volatile long circuitOpenUntilMs;

    private GatewayWorkerSupervisor() {
    }

    public static GatewayWorkerSupervisor getInstance() {
        return INSTANCE;
    }

    /**
     * Clears the shutdown and uninstalling flags, kills leftover legacy scanner shells and adds
     * the 5 second health task; each call adds another fixed-rate task to stateExecutor.
     */
    public void initialize(ClientManager manager, boolean enableDebug) {
        this.clientManager = manager;
        this.debug = enableDebug;
        this.shutdown = false;
        this.uninstalling = false;
        cleanupLegacyProcScanners();
        stateExecutor.scheduleAtFixedRate(this::checkHealthSafely, 5, 5, TimeUnit.SECONDS);
    }

    // 在 stateExecutor 中串行执行。
    @Override
    public void onRuntimeReady(RuntimeInfo runtime, boolean changed) {
        // Events are dropped once shutdown or uninstall has begun; otherwise the work is queued on
        // stateExecutor so it never overlaps a launch, stop or health check.
        if (runtime == null || shutdown || uninstalling) {
            return;
        }
        stateExecutor.execute(() -> applyRuntimeReady(runtime, changed));
    }

    @Override
    public void onRuntimeUnavailable(String state, String message) {
        // Only records the state file; a running worker is neither stopped nor restarted here.
        Logger.warn(TAG + " runtime unavailable state=" + state + " message=" + message);
        writeState(state, message);
    }

    /**
     * Returns false and changes nothing when the peer is not loopback or validateRegistration
     * names a failure. On success it kills a different previously registered pid, makes the
     * connection the current worker and the client manager's gateway socket, clears launch,
     * restart and circuit state, and either replays stored control or triggers auto recovery.
     */
    public boolean register(WebSocket connection, JSONObject hello) {
        if (!isLoopback(connection)) {
            Logger.warn(TAG + " 拒绝非 loopback Worker 注册: " + remote(connection));
            return false;
        }
        String failure = validateRegistration(hello);
        if (!failure.isEmpty()) {
            Logger.warn(TAG + " 拒绝 Worker 注册: " + failure);
            return false;
        }
        long registeredPid = hello.optLong("pid", 0L);
        long replacedOldPid = workerPid;
        // A different earlier pid still on record belongs to an older worker, so its process tree
        // is killed before the new connection takes over; a recorded pid of 0 or 1 is skipped.
        if (replacedOldPid > 1L && replacedOldPid != registeredPid) {
            Logger.info(TAG + " Worker READY 替换旧进程 replacedOldPid=" + replacedOldPid + " newPid=" + registeredPid);
            killProcessTree(replacedOldPid);
        }
        workerConnection = connection;
        workerPid = registeredPid;
        lastHeartbeatAtMs = System.currentTimeMillis();
        // These two fields are otherwise changed on stateExecutor, so their reset is queued there
        // rather than done on the calling thread.
        stateExecutor.execute(() -> {
            consecutiveFailures = 0;
            rollbackAttempted = false;
        });
        circuitOpenUntilMs = 0L;
        // With launchInProgress false the health tick stops applying the register timeout, and a
        // launchScheduled task still queued returns early because workerConnection is now set.
        launchInProgress = false;
        restartPending = false;
        ClientManager manager = clientManager;
        if (manager != null) {
            // 注册同时把本连接提升为 GATEWAY 通道。
            manager.sockets.remove(connection);
            // The connection leaves the plain sockets collection and is recorded as GATEWAY in
            // clientModes.
            manager.clientModes.put(connection, ClientType.GATEWAY);
            WebSocket existing = manager.gatewaySocket;
            // An older open gateway socket is only logged here; gatewaySocket is overwritten
            // without closing it.
            if (existing != null && existing != connection && existing.isOpen()) {
                Logger.debug("ClientManager GATEWAY 新连接顶替旧连接: " + ClientManager.describeAddress(existing));
            }
            manager.gatewaySocket = connection;
            Logger.info("ClientManager 注册 GATEWAY: " + ClientManager.describeAddress(connection));
        }
        writeState("ready", "Worker 已注册");
        // The replacedOldPid suffix is added under the same condition as the kill above.
        ProfileHelpers.appendAndLog(
                new StringBuilder(TAG + " Worker READY pid=").append(workerPid)
                        .append(" generation=").append(expectedGeneration)
                        .append(" abi=").append(hello.optString("abi", "")),
                replacedOldPid > 1L && replacedOldPid != registeredPid
                        ? " replacedOldPid=" + replacedOldPid : "");
        JSONObject configure = deferredConfigure;
        JSONObject start = deferredStart;
        // Set before the replay is queued, so isFlushingDeferredControl reports true from this
        // point until replayDeferredControl finishes.
        registrationFlushingDeferred = configure != null || start != null;
        // 取出并清空待发指令，随后在 stateExecutor 中回放。
        deferredConfigure = null;
        deferredStart = null;
        if (configure != null || start != null) {
            stateExecutor.execute(() -> replayDeferredControl(configure, start));
        } else {
            // With nothing to replay, auto recovery is triggered at once; otherwise
            // replayDeferredControl triggers it after both commands.
            RemoteGatewayAutoRecovery.triggerAsync("gateway_worker_ready");
        }
        return true;
    }

    /**
     * Ignores any socket other than the current worker. Clearing launchAtMs keeps the register
     * timeout from firing, and a restart is queued unless shutdown, uninstall or our own
     * stopWorkerLocked caused the close.
     */
    public void onDisconnected(WebSocket connection) {
        if (connection != workerConnection) {
            return;
        }
        workerConnection = null;
        lastHeartbeatAtMs = 0L;
        launchAtMs = 0L;
        writeState("disconnected", "Worker WS 已断开");
        if (!shutdown && !uninstalling && !suppressDisconnectRestart) {
            stateExecutor.execute(this::restartAfterDisconnect);
        }
    }

    /**
     * Consumes heartbeats from the current worker and returns true for them, including
     * stale-generation heartbeats that are dropped without refreshing lastHeartbeatAtMs; any other
     * type returns false.
     */
    public boolean onWorkerControl(WebSocket connection, JSONObject message) {
        if (connection != workerConnection) {
            return false;
        }
        String type = message.optString("type", "");
        if ("gatewayWorkerHeartbeat".equals(type)) {
            String generation = message.optString("generation", "");
            // A heartbeat from a worker launched for an older generation must not keep the current
            // launch looking alive.
            if (!expectedGeneration.equals(generation)) {
                Logger.warn(TAG + " 丢弃旧 generation 心跳");
                return true;
            }
            lastHeartbeatAtMs = System.currentTimeMillis();
            JSONObject gateway = message.optJSONObject("gateway");
            // A heartbeat without a gateway object counts as no active remote session.
            activeRemoteSession = gateway != null && gateway.optBoolean("activeRemoteSession", false);
            persistHeartbeatStateIfNeeded(message, gateway);
            triggerMqttAuthRecoveryIfNeeded(gateway);
            return true;
        }
        return false;
    }

    /**
     * Main-side entry for a text message that arrived on a WebSocket: heartbeats of the current
     * worker and replies to request() are consumed here. Returns false for everything else,
     * including messages from any other connection and remote commands the worker forwards (they
     * carry _gatewayRemoteSession), which the dispatcher routes as usual.
     */
    public boolean handleWorkerMessage(WebSocket connection, String type, JSONObject message) {
        if (!isCurrentConnection(connection) || message == null || message.has("_gatewayRemoteSession")) {
            return false;
        }
        if ("gatewayWorkerHeartbeat".equals(type)) {
            return onWorkerControl(connection, message);
        }
        // Any other message completes a pending request() only when its requestId matches an entry
        // in internalRequests.
        return completeInternalResponse(message);
    }

    /**
     * The stop task is queued before stateExecutor.shutdown(), so it runs after tasks already
     * queued; under the default executor policy delayed tasks still run but return early because
     * shutdown is set, while the periodic health task is cancelled.
     */
    public void shutdown() {
        shutdown = true;
        stateExecutor.execute(this::stopWorkerOnShutdown);
        stateExecutor.shutdown();
    }

    public boolean stopForUninstall() {
        // 卸载时在 stateExecutor 中停止 Worker 进程树，最多等待 3 秒。
        uninstalling = true;
        CountDownLatch latch = new CountDownLatch(1);
        stateExecutor.execute(() -> stopWorkerForUninstall(latch));
        try {
            // True only when the stop finished in time; a false result does not cancel the queued
            // stop, and tasks already queued ahead of it use up part of the 3 seconds.
            return latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Sends the JSON text without waiting for a reply; false when there is no open worker socket
     * or send throws. Unlike isWorkerReady it does not check heartbeat age.
     */
    public boolean forward(JSONObject command) {
        WebSocket connection = workerConnection;
        if (connection == null || !connection.isOpen()) {
            return false;
        }
        try {
            connection.send(command.toString());
            return true;
        } catch (Exception e) {
            Logger.warn(TAG + " 转发 Worker 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps a copy of a configure or start command for replay after the next registration; other
     * types are ignored and JSON errors are only logged.
     */
    public void deferControl(JSONObject request) {
        if (request == null) {
            return;
        }
        try {
            // Copying through toString keeps later edits to the caller's object out of the stored
            // command, and dropping requestId makes request() assign a fresh worker-main id when
            // it is replayed.
            JSONObject sanitized = new JSONObject(request.toString());
            sanitized.remove("requestId");
            String type = sanitized.optString("type", "");
            if ("cursorGatewayConfigure".equals(type)) {
                deferredConfigure = sanitized;
            } else if ("cursorGatewayStart".equals(type)) {
                deferredStart = sanitized;
            }
        } catch (Exception e) {
            Logger.warn(TAG + " 保存延迟控制失败: " + e.getMessage());
        }
    }

    /**
     * Wraps the payload in an envelope tagged with the current expectedGeneration; JSON errors and
     * send failures both return false.
     */
    public boolean forwardScrcpyBroadcast(JSONObject payload) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "gatewayWorkerScrcpyBroadcast");
            envelope.put("generation", expectedGeneration);
            envelope.put("payload", payload);
            return forward(envelope);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers a latch under the payload's requestId, adding a worker-main UUID id to the
     * caller's payload when it has none, sends it and blocks until completeInternalResponse
     * releases the latch or the wait ends. The entry is removed in finally on every path, so a
     * reply arriving later is not matched.
     */
    public JSONObject request(JSONObject payload, long timeoutMs) throws InterruptedException, JSONException {
        if (!isWorkerReady()) {
            throw new IllegalStateException("Gateway Worker 未就绪");
        }
        String requestId = payload.optString("requestId", "");
        if (requestId.isEmpty()) {
            requestId = "worker-main-" + UUID.randomUUID();
            payload.put("requestId", requestId);
        }
        InternalRequest internalRequest = new InternalRequest();
        internalRequests.put(requestId, internalRequest);
        try {
            if (!forward(payload)) {
                throw new IllegalStateException("Gateway Worker 发送失败");
            }
            // The wait is at least 100 ms, so a timeoutMs of 0 or below waits 100 ms; a released
            // latch with no stored reply yields an empty object.
            if (!internalRequest.latch.await(Math.max(100L, timeoutMs), TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Gateway Worker 响应超时");
            }
            return internalRequest.response == null ? new JSONObject() : internalRequest.response;
        } finally {
            internalRequests.remove(requestId);
        }
    }

    /**
     * Looks up the pending request by the reply's requestId; a missing or unknown id returns false
     * and leaves the message for other handling.
     */
    public boolean completeInternalResponse(JSONObject response) {
        if (response == null) {
            return false;
        }
        InternalRequest internalRequest = internalRequests.get(response.optString("requestId", ""));
        if (internalRequest == null) {
            return false;
        }
        internalRequest.response = response;
        internalRequest.latch.countDown();
        return true;
    }

    /**
     * Drops both stored commands so the next registration replays nothing and triggers auto
     * recovery instead.
     */
    public void clearDeferredEnable() {
        deferredConfigure = null;
        deferredStart = null;
    }

    /**
     * True only when a ready worker runs the runtime id that applyRuntimeReady last recorded as
     * desired; while a switch is deferred or a launch is waiting it is false.
     */
    public boolean isPreparedGeneration() {
        RuntimeInfo runtime = desiredRuntime;
        return isWorkerReady() && runtime != null && runtime.runtimeId.equals(expectedGeneration);
    }

    /**
     * register() stamps lastHeartbeatAtMs, so a newly registered worker is ready for 30 s before
     * its first heartbeat has to arrive.
     */
    public boolean isWorkerReady() {
        WebSocket connection = workerConnection;
        return connection != null && connection.isOpen()
                && System.currentTimeMillis() - lastHeartbeatAtMs <= HEARTBEAT_TIMEOUT_MS;
    }

    public boolean isFlushingDeferredControl() {
        return registrationFlushingDeferred;
    }

    public boolean isCurrentConnection(WebSocket connection) {
        return connection != null && connection == workerConnection;
    }

    /**
     * Retry path of a deferred switch: going through onRuntimeReady re-checks the shutdown and
     * uninstall flags and queues applyRuntimeReady again with changed true.
     */
    private void handleRuntimeReady(RuntimeInfo runtime) {
        onRuntimeReady(runtime, true);
    }

    /**
     * Records the runtime as desired and resets failure and circuit state when the generation
     * really changes. It returns when the same generation is ready, launching or queued; otherwise
     * it stops the current worker and launches the desired runtime.
     */
    public void applyRuntimeReady(RuntimeInfo runtime, boolean changed) {
        desiredRuntime = runtime;
        if (changed && !runtime.runtimeId.equals(expectedGeneration)) {
            circuitOpenUntilMs = 0L;
            consecutiveFailures = 0;
            rollbackAttempted = false;
        }
        // Same generation with a ready, launching or queued worker needs nothing; the same
        // generation with no live worker and nothing queued falls through and relaunches.
        if (runtime.runtimeId.equals(expectedGeneration) && (isWorkerReady() || launchInProgress || restartPending)) {
            return;
        }
        // A changed generation while the ready worker reports an active remote session is retried
        // every 10 s instead of switched at once.
        if (changed && isWorkerReady() && activeRemoteSession) {
            // Set only at the first deferral and kept across retries: first deferral at t=0 gives
            // a deadline of 120000 ms, the retry at 120 s finds the time reached and switches
            // anyway.
            if (runtimeSwitchDeadlineMs == 0L) {
                runtimeSwitchDeadlineMs = System.currentTimeMillis() + 120_000L;
            }
            if (System.currentTimeMillis() < runtimeSwitchDeadlineMs) {
                Logger.info(TAG + " 存在活动远程会话，延迟 Worker generation 切换");
                stateExecutor.schedule(() -> handleRuntimeReady(runtime), 10, TimeUnit.SECONDS);
                return;
            }
            Logger.warn(TAG + " 活动会话等待已到上限，执行 generation 切换");
        }
        // Cleared on every path that goes on to relaunch, so the next deferred switch starts a new
        // 120 s window.
        runtimeSwitchDeadlineMs = 0L;
        Logger.info(TAG + " runtime ready generation=" + runtime.runtimeId + " changed=" + changed);
        // Stopping first kills the old worker and deletes its pid and token files before
        // launchWorkerLocked writes the new token.
        stopWorkerLocked(changed ? "runtime_generation_changed" : "runtime_ready");
        launchWorkerLocked(runtime);
    }

    /**
     * Runs on stateExecutor after registration and sends configure before start, waiting up to 8 s
     * for each reply; a failure of one is logged and does not skip the other.
     */
    private void replayDeferredControl(JSONObject configure, JSONObject start) {
        if (configure != null) {
            Logger.info(TAG + " 执行 Worker 准备期间保存的 configure");
            try {
                request(configure, 8000L);
            } catch (Exception e) {
                Logger.warn(TAG + " 延迟 configure 失败: " + e.getMessage());
            }
        }
        if (start != null) {
            Logger.info(TAG + " 执行 Worker 准备期间保存的 start");
            try {
                request(start, 8000L);
            } catch (Exception e) {
                Logger.warn(TAG + " 延迟 start 失败: " + e.getMessage());
            }
        }
        RemoteGatewayAutoRecovery.triggerAsync("gateway_worker_deferred_control_finished");
        // 延迟控制完成后再复位。
        registrationFlushingDeferred = false;
    }

    /**
     * Body of a delayed restart. restartPending is cleared first so later restarts can queue; the
     * launch is skipped when a worker connected or a launch started in the meantime, and
     * circuit_recover also clears the failure count and circuit.
     */
    private void launchScheduled(String reason, RuntimeInfo runtime) {
        restartPending = false;
        if (shutdown || uninstalling) {
            return;
        }
        if (workerConnection != null || launchInProgress) {
            Logger.warn(TAG + " 作废重启，跳过 reason=" + reason
                    + " hasConnection=" + (workerConnection != null)
                    + " launchInProgress=" + launchInProgress);
            return;
        }
        if ("circuit_recover".equals(reason)) {
            consecutiveFailures = 0;
            circuitOpenUntilMs = 0L;
        }
        launchWorkerLocked(runtime);
    }

    /**
     * Submits the launch through sh and returns without waiting for registration; launchInProgress
     * stays true until register() or a stop. Any exception, including a nonzero shell exit, clears
     * launchInProgress and goes to handleLaunchFailure.
     */
    private void launchWorkerLocked(RuntimeInfo runtime) {
        if (shutdown || uninstalling || runtime == null) {
            return;
        }
        if (launchInProgress) {
            Logger.warn(TAG + " 合并重启，跳过 launchInProgress=true generation="
                    + (runtime.runtimeId == null ? "" : runtime.runtimeId));
            return;
        }
        launchInProgress = true;
        restartPending = false;
        try {
            // Any worker still owned by this process is killed before a new one starts, so two
            // workers never carry the same parent pid at once.
            killOwnedGatewayWorkers("before_launch");
            rotateWorkerLog();
            expectedToken = createToken();
            // Set before the shell runs, so validateRegistration compares the hello against this
            // launch's generation and the token written just below.
            expectedGeneration = runtime.runtimeId;
            writePrivateFile(RuntimePaths.get().getGatewayWorkerTokenFile(), expectedToken);
            launchAtMs = System.currentTimeMillis();
            // Cleared so state writes made while waiting for registration report pid 0.
            workerPid = 0L;
            String appProcess = chooseAppProcess(runtime.abi);
            // trap '' HUP ignores hangups in the worker started from this shell, & runs it in the
            // background with output appended to the log, and echo $! writes its pid to the pid
            // file read by readPidFileOnly. Every path and argument is passed through quote.
            String script = "trap '' HUP; export CLASSPATH=" + quote(RuntimePaths.get().getScrcpyServerJar()) + "; "
                    + quote(appProcess)
                    + " / com.valvivik.scrcpy.gateway.GatewayWorkerMain"
                    + arg("runtime-root", RuntimePaths.get().getRuntimeRoot())
                    + arg("path-mode", RuntimePaths.get().getPathMode())
                    + arg("config-file", RuntimePaths.get().getConfigFile())
                    + arg("parent-pid", String.valueOf(android.os.Process.myPid()))
                    + arg("build-id", GatewayWorkerProtocol.buildId())
                    + arg("protocol", String.valueOf(1))
                    + arg("generation", runtime.runtimeId)
                    + arg("runtime-tag", runtime.tag)
                    + arg("abi", runtime.abi)
                    + arg("gateway-so", runtime.gatewaySoPath)
                    + arg("cloudflared", runtime.cloudflaredPath)
                    + arg("token-file", RuntimePaths.get().getGatewayWorkerTokenFile())
                    + arg("debug", String.valueOf(debug))
                    + " >> " + quote(RuntimePaths.get().getGatewayWorkerLogFile())
                    + " 2>&1 </dev/null & echo $! > "
                    + quote(RuntimePaths.get().getGatewayWorkerPidFile());
            // The launcher shell exits right after backgrounding the worker, so rc is the shell's
            // status and a worker that dies later is caught by the register timeout.
            int rc = Runtime.getRuntime().exec(new String[]{"sh", "-c", script}).waitFor();
            if (rc != 0) {
                throw new IllegalStateException("启动 shell 返回 " + rc);
            }
            writeState("starting", "等待 Worker 注册");
            Logger.info(TAG + " 已启动 Worker generation=" + runtime.runtimeId + " appProcess=" + appProcess);
        } catch (Exception e) {
            launchInProgress = false;
            Logger.error(TAG + " Worker 启动提交失败", e);
            handleLaunchFailure("launch_failed:" + e.getMessage());
        }
    }

    private void restartAfterDisconnect() {
        scheduleRestart("websocket_disconnected");
    }

    private void stopWorkerOnShutdown() {
        stopWorkerLocked("main_shutdown");
    }

    private void stopWorkerForUninstall(CountDownLatch latch) {
        try {
            stopWorkerLocked("server_uninstall");
        } finally {
            latch.countDown();
        }
    }

    /**
     * Runs every 5 s on stateExecutor. A connected worker with a stale heartbeat, or a launch not
     * registered within 15 s, is stopped and counted as a failure. Throwable is caught because a
     * fixed-rate task that throws is never run again.
     */
    private void checkHealthSafely() {
        try {
            if (shutdown || uninstalling) {
                return;
            }
            if (isWorkerReady()) {
                return;
            }
            // Reached only when isWorkerReady is false, so a set connection here has a closed
            // socket or a stale heartbeat; only the stale heartbeat is handled.
            if (workerConnection != null
                    && System.currentTimeMillis() - lastHeartbeatAtMs > HEARTBEAT_TIMEOUT_MS) {
                // Evidence is gathered before stopWorkerLocked kills the pid, so kill -0 still
                // shows whether the worker had already exited.
                long myPid = workerPid;
                String evidence = collectExitEvidence(myPid);
                Logger.warn(TAG + " Worker 心跳超时 pid=" + myPid + " evidence=" + evidence);
                stopWorkerLocked("heartbeat_timeout");
                handleLaunchFailure("heartbeat_timeout;" + evidence);
                return;
            }
            // A launch stays in progress until the worker registers, so only a queued restart
            // skips the register timeout below.
            if (restartPending) {
                return;
            }
            // Before registration workerPid is 0, so readPid takes the pid written by the launch
            // shell.
            if (launchAtMs > 0 && workerConnection == null
                    && System.currentTimeMillis() - launchAtMs > REGISTER_TIMEOUT_MS) {
                long pid = readPid();
                String evidence = collectExitEvidence(pid);
                stopWorkerLocked("register_timeout");
                handleLaunchFailure("register_timeout;" + evidence);
            }
        } catch (Throwable throwable) {
            Logger.warn(TAG + " 健康检查异常: " + throwable.getMessage());
        }
    }

    /**
     * Does nothing without a desired runtime or while the circuit is open, except for
     * circuit_recover; uninstall is checked by scheduleLaunch. Example: after the third
     * consecutive failure the index is 2 and the launch is queued 5000 ms later.
     */
    private void scheduleRestart(String reason) {
        RuntimeInfo runtime = desiredRuntime;
        if (shutdown || runtime == null) {
            return;
        }
        if (!"circuit_recover".equals(reason)
                && System.currentTimeMillis() < circuitOpenUntilMs) {
            return;
        }
        int index = Math.min(Math.max(0, consecutiveFailures - 1), BACKOFF_MS.length - 1);
        scheduleLaunch(runtime, BACKOFF_MS[index], reason);
    }

    /**
     * Coalesces restarts: while a launch is queued or running, a new request is dropped with a log
     * line rather than queued again. A negative delay becomes 0.
     */
    private void scheduleLaunch(RuntimeInfo runtime, long delayMs, String reason) {
        if (shutdown || uninstalling || runtime == null) {
            return;
        }
        if (restartPending || launchInProgress) {
            Logger.warn(TAG + " 合并重启，跳过 reason=" + reason
                    + " restartPending=" + restartPending
                    + " launchInProgress=" + launchInProgress);
            return;
        }
        restartPending = true;
        Logger.warn(TAG + " Worker 将退避重启 delayMs=" + delayMs + " reason=" + reason);
        stateExecutor.schedule(() -> launchScheduled(reason, runtime),
                Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Asks the worker to stop over its socket, gives it 250 ms, then kills every owned worker
     * process and clears connection, pid, launch tracking and the pid and token files. Send or
     * sleep failures are ignored so the kill still happens; lastHeartbeatAtMs and restartPending
     * are left as they are.
     */
    private void stopWorkerLocked(String reason) {
        suppressDisconnectRestart = true;
        WebSocket connection = workerConnection;
        if (connection != null && connection.isOpen()) {
            try {
                JSONObject stop = new JSONObject();
                stop.put("type", "gatewayWorkerStop");
                stop.put("reason", reason);
                connection.send(stop.toString());
                Thread.sleep(250L);
            } catch (Exception ignored) {
            }
        }
        killOwnedGatewayWorkers(reason);
        workerConnection = null;
        workerPid = 0L;
        launchAtMs = 0L;
        launchInProgress = false;
        // Deleting the token file removes the token from disk; expectedToken keeps its value in
        // memory until the next launch replaces it.
        new File(RuntimePaths.get().getGatewayWorkerPidFile()).delete();
        new File(RuntimePaths.get().getGatewayWorkerTokenFile()).delete();
        suppressDisconnectRestart = false;
        Logger.info(TAG + " Worker 已停止 reason=" + reason);
    }

    // 合并 pidfile、workerPid 与 procfs 扫描结果，清理属于当前进程的 GatewayWorker。
    private void killOwnedGatewayWorkers(String reason) {
        long myPid = android.os.Process.myPid();
        cleanupLegacyProcScanners();
        Set<Long> pids = new LinkedHashSet<>();
        long pidFilePid = readPidFileOnly();
        if (pidFilePid > 1L) {
            pids.add(pidFilePid);
        }
        long workerPidSnapshot = workerPid;
        if (workerPidSnapshot > 1L) {
            pids.add(workerPidSnapshot);
        }
        // The scan matches any GatewayWorkerMain whose parent-pid is this process, which also
        // finds workers whose pid file was lost.
        Set<Long> scannedPids = scanOwnedGatewayWorkerPids(myPid);
        if (!scannedPids.isEmpty()) {
            pids.addAll(scannedPids);
        } else if (!pids.isEmpty()) {
            Logger.warn(TAG + " procfs 扫描 GatewayWorker 为空，回退 pidfile/workerPid reason=" + reason
                    + " pids=" + pids);
        } else {
            Logger.debug(TAG + " 无需清理 GatewayWorker reason=" + reason);
            return;
        }
        if (pids.isEmpty()) {
            return;
        }
        Logger.info(TAG + " 清理 GatewayWorker reason=" + reason + " pids=" + pids);
        for (long pid : pids) {
            killProcessTree(pid);
        }
    }

    /**
     * Kills direct children found by pkill -P, sends TERM to the pid, waits 100 ms and sends KILL;
     * each step ignores errors, so an already exited pid is harmless. Pids 0 and 1 are refused
     * because kill would address the process group or init.
     */
    private void killProcessTree(long pid) {
        if (pid <= 1L) {
            return;
        }
        runShell("pkill -P " + pid + " 2>/dev/null || true; kill " + pid
                + " 2>/dev/null || true; sleep 0.1; kill -9 " + pid + " 2>/dev/null || true");
    }

    private void cleanupLegacyProcScanners() {
        // 清理旧版遗留的 procfs 扫描 shell 进程。
        Set<Long> legacyPids = scanProcPids(
                "MAIN=",
                "for d in /proc/[0-9]*",
                "com.valvivik.scrcpy.gateway.GatewayWorkerMain",
                "--parent-pid=$MAIN");
        if (legacyPids.isEmpty()) {
            return;
        }
        Logger.warn(TAG + " 清理旧版遗留 procfs 扫描进程 pids=" + legacyPids);
        for (long pid : legacyPids) {
            killProcessTree(pid);
        }
    }

    /**
     * The public entry points that call this can run on any thread and all share one temp file
     * name, hence synchronized. If renaming fails the target is deleted and the rename retried, so
     * a reader can briefly find no state file; any failure is only logged.
     */
    private synchronized void writeState(String state, String message) {
        try {
            JSONObject state0 = new JSONObject();
            state0.put("state", state);
            state0.put("message", message == null ? "" : message);
            state0.put("pid", workerPid);
            state0.put("generation", expectedGeneration);
            state0.put("buildId", GatewayWorkerProtocol.buildId());
            state0.put("updatedAtMs", System.currentTimeMillis());
            String target = RuntimePaths.get().getGatewayWorkerStateFile();
            String temp = target + ".tmp";
            writePrivateFile(temp, state0.toString());
            File targetFile = new File(target);
            File tempFile = new File(temp);
            if (!tempFile.renameTo(targetFile)) {
                if ((targetFile.exists() && !targetFile.delete()) || !tempFile.renameTo(targetFile)) {
                    throw new IllegalStateException("Worker 状态原子切换失败");
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG + " 写状态失败: " + e.getMessage());
        }
    }

    private void persistHeartbeatStateIfNeeded(JSONObject heartbeat, JSONObject gateway) {
        long now = System.currentTimeMillis();
        String currentGatewayState = gateway == null ? "" : gateway.optString("lastState", "");
        // 状态变化时立即写入，否则按 30s 节流。
        boolean stateChanged = !currentGatewayState.equals(lastPersistedGatewayState);
        // Example: with gateway state unchanged and the last write 12 s ago nothing is written; at
        // 30 s or more, or on any state change, the file is rewritten.
        if (!stateChanged && now - lastHeartbeatStatePersistAtMs < 30_000L) {
            return;
        }
        lastPersistedGatewayState = currentGatewayState;
        lastHeartbeatStatePersistAtMs = now;
        writeState("ready", "Worker 心跳正常 pssKb=" + heartbeat.optLong("pssKb", -1)
                + " threads=" + heartbeat.optInt("threadCount", -1)
                + " gatewayState=" + currentGatewayState);
    }

    // 远程已启用时，Worker 报告 MQTT 认证失败则触发远程权限恢复检查，60s 内只触发一次。
    private void triggerMqttAuthRecoveryIfNeeded(JSONObject gateway) {
        if (gateway == null) {
            return;
        }
        // lastState wins over state; only mqtt_auth_failed continues.
        String gatewayState = gateway.optString("lastState", gateway.optString("state", ""));
        if (!"mqtt_auth_failed".equals(gatewayState)) {
            return;
        }
        // Recovery is triggered only while remote access is stored as desired ENABLED.
        if (GatewayAccessStateStore.read() != GatewayAccessStateStore.DesiredState.ENABLED) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a failure reported 40 s after the previous trigger is ignored; one at 60 s or
        // later triggers again.
        if (now - lastMqttAuthRecoveryAtMs < 60_000L) {
            return;
        }
        lastMqttAuthRecoveryAtMs = now;
        Logger.warn(TAG + " Worker 报告 MQTT 凭据失效，触发远程权限恢复检查");
        RemoteGatewayAutoRecovery.triggerAsync("mqtt_auth_failed");
    }

    /**
     * Used only for log text; any error reading the address gives unknown.
     */
    private String remote(WebSocket connection) {
        try {
            return String.valueOf(connection.getRemoteSocketAddress());
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Any exception, such as a missing remote address, counts as not loopback, so register()
     * refuses the worker.
     */
    private boolean isLoopback(WebSocket connection) {
        try {
            InetAddress address = connection.getRemoteSocketAddress().getAddress();
            return address != null && address.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first failing check as a reason string or empty when all pass: protocol 1, build
     * id, parent pid equal to this process, generation, token, nativeReady, then the desired
     * runtime's abi. Expected values come from the last launch, so a hello from an earlier launch
     * fails even with a matching build.
     */
    private String validateRegistration(JSONObject hello) {
        if (hello.optInt("protocol", -1) != 1) {
            return "protocol_mismatch";
        }
        if (!GatewayWorkerProtocol.buildId().equals(hello.optString("buildId", ""))) {
            return "build_id_mismatch";
        }
        if (hello.optLong("parentPid", -1) != android.os.Process.myPid()) {
            return "parent_pid_mismatch";
        }
        if (!expectedGeneration.equals(hello.optString("generation", ""))) {
            return "generation_mismatch";
        }
        if (!constantTimeEquals(expectedToken, hello.optString("token", ""))) {
            return "token_mismatch";
        }
        if (!hello.optBoolean("nativeReady", false)) {
            return "native_not_ready";
        }
        RuntimeInfo runtime = desiredRuntime;
        if (runtime == null || !runtime.abi.equals(hello.optString("abi", ""))) {
            return "abi_mismatch";
        }
        return "";
    }

    // 常量时间比较 token。
    private boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        // Lengths are folded into result and the shorter string is padded with 0, so the loop
        // always runs the longer length. Example: ab against abc starts with 2 XOR 3 = 1, so the
        // result is false whatever the characters.
        int result = left.length() ^ right.length();
        int max = Math.max(left.length(), right.length());
        for (int index = 0; index < max; index++) {
            char leftChar = index < left.length() ? left.charAt(index) : 0;
            char rightChar = index < right.length() ? right.charAt(index) : 0;
            result |= leftChar ^ rightChar;
        }
        return result == 0;
    }

    /**
     * Creates missing parent directories, writes the UTF-8 content, flushes and syncs it to disk,
     * then sets mode 600 through chmod; chmod errors are only logged by runShell.
     */
    private void writePrivateFile(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("无法创建 " + parent);
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        runShell("chmod 600 " + quote(path));
    }

    /**
     * 32 random bytes become 64 lowercase hex characters; masking with 0xff makes a byte of -1
     * print as ff rather than a sign-extended value.
     */
    private String createToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(64);
        for (byte value : bytes) {
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Any abi containing 64, such as arm64-v8a, selects app_process64, otherwise app_process32,
     * and a null abi picks the 32-bit path; plain app_process is used when the chosen binary is
     * absent.
     */
    private String chooseAppProcess(String abi) {
        boolean is64 = abi != null && abi.contains("64");
        File preferred = new File(is64 ? "/system/bin/app_process64" : "/system/bin/app_process32");
        if (preferred.isFile()) {
            return preferred.getAbsolutePath();
        }
        return "/system/bin/app_process";
    }

    /**
     * Rotates only when the log exists and is at least 1048576 bytes: .5 is deleted, .4 through .1
     * shift up one and the live log becomes .1, so at most five rotated copies remain and the new
     * worker appends to a fresh file.
     */
    private void rotateWorkerLog() {
        String log = RuntimePaths.get().getGatewayWorkerLogFile();
        runShell("LOG=" + quote(log) + "; [ ! -f \"$LOG\" ] || [ $(wc -c < \"$LOG\" 2>/dev/null) -lt 1048576 ] || { rm -f \"$LOG.5\"; mv \"$LOG.4\" \"$LOG.5\" 2>/dev/null; mv \"$LOG.3\" \"$LOG.4\" 2>/dev/null; mv \"$LOG.2\" \"$LOG.3\" 2>/dev/null; mv \"$LOG.1\" \"$LOG.2\" 2>/dev/null; mv \"$LOG\" \"$LOG.1\"; }");
    }

    /**
     * The pid file comes first because workerPid stays 0 until registration.
     */
    private long readPid() {
        long pid = readPidFileOnly();
        return pid > 1L ? pid : workerPid;
    }

    // 收集进程退出证据：存活探测与 logcat 中的杀进程事件。
    private String collectExitEvidence(long pid) {
        if (pid <= 1L) {
            return "pid_missing";
        }
        // kill -0 只探测进程是否仍存在。
        String aliveness = runShellForText("kill -0 " + pid + " 2>/dev/null && echo alive || echo exited");
        // 在 events buffer 中查找该 pid 最近一条 am_kill/lmk_kill/lowmemorykiller 事件。
        String lmkEvent = runShellForText(
                "logcat -d -b events -t 300 2>/dev/null | grep -E 'am_kill|lmk_kill|lowmemorykiller' | grep -w '"
                        + pid + "' | tail -1");
        // Example: a 620-character event line keeps only its last 500 characters.
        if (lmkEvent.length() > 500) {
            lmkEvent = lmkEvent.substring(lmkEvent.length() - 500);
        }
        StringBuilder evidence = new StringBuilder();
        evidence.append("process=").append(aliveness);
        if (lmkEvent.isEmpty()) {
            evidence.append(";lmk=unknown");
        } else {
            evidence.append(";lmkEvent=").append(lmkEvent);
        }
        return evidence.toString();
    }

    /**
     * A missing, empty or unparsable pid file yields 0, which every caller treats as no pid.
     */
    private long readPidFileOnly() {
        try (Scanner scanner = new Scanner(
                new File(RuntimePaths.get().getGatewayWorkerPidFile()))) {
            return Long.parseLong(scanner.next().trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    // 扫描 /proc，返回 cmdline 同时包含全部模式的进程 PID。
    private Set<Long> scanProcPids(String... patterns) {
        Set<Long> pids = new LinkedHashSet<>();
        File procRoot = new File("/proc");
        File[] entries = procRoot.listFiles();
        // listFiles returns null when /proc cannot be listed, giving an empty set and so no kills.
        if (entries == null) {
            return pids;
        }
        for (File entry : entries) {
            long pid;
            try {
                pid = Long.parseLong(entry.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            // Non-numeric entries such as self are skipped above, and pids 0 and 1 here.
            if (pid <= 1L) {
                continue;
            }
            String cmdline = readProcCmdline(new File(entry, "cmdline"));
            boolean matched = true;
            for (String pattern : patterns) {
                if (!containsProcText(cmdline, pattern)) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                pids.add(pid);
            }
        }
        return pids;
    }

    private boolean containsProcText(String cmdline, String pattern) {
        return cmdline.contains(pattern);
    }

    // GatewayWorkerMain 常驻进程 cmdline 带 --parent-pid=主进程 PID 参数。
    private Set<Long> scanOwnedGatewayWorkerPids(long myPid) {
        // The trailing spaces depend on readProcCmdline turning NUL separators into spaces, so
        // --parent-pid=12 does not match a worker whose parent pid is 123; the last argument also
        // ends with a space.
        return scanProcPids(
                "com.valvivik.scrcpy.gateway.GatewayWorkerMain ",
                "--parent-pid=" + myPid + " ");
    }

    /**
     * A single read of at most 4096 bytes: longer cmdlines are cut off, and text beyond that point
     * is not matched.
     */
    private String readProcCmdline(File cmdline) {
        byte[] buffer = new byte[4096];
        try (FileInputStream input = new FileInputStream(cmdline)) {
            int length = input.read(buffer);
            if (length <= 0) {
                return "";
            }
            return new String(buffer, 0, length, StandardCharsets.UTF_8).replace('\0', ' ');
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Waits for the shell to exit without reading its output; errors are only logged at debug
     * level.
     */
    private void runShell(String script) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", script});
            try {
                process.waitFor();
            } finally {
                // destroy also closes the process's three pipes.
                process.destroy();
            }
        } catch (Exception e) {
            Logger.debug(TAG + " shell 执行失败: " + e.getMessage());
        }
    }

    /**
     * Stops reading once at least 4096 bytes are collected, then waits for exit. Newlines become
     * spaces so the text fits in one log field, and any error returns an empty string.
     */
    private String runShellForText(String script) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", script});
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = process.getInputStream().read(buffer)) != -1) {
                if (output.size() >= 4096) {
                    break;
                }
                output.write(buffer, 0, length);
            }
            process.waitFor();
            return output.toString("UTF-8").trim().replace('\n', ' ');
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close-quote,
     * double-quoted quote, reopen; for example it's becomes 'it'"'"'s'.
     */
    private String quote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Name and value are quoted together as one shell word after a leading space; a null value
     * becomes an empty value, for example --abi= .
     */
    private String arg(String name, String value) {
        return " " + quote("--" + name + "=" + (value == null ? "" : value));
    }

    /**
     * Counts the failure and records it. From the second failure one rollback to a valid previous
     * generation is tried under the runtime manager lock; from the sixth a ten minute circuit
     * opens with one circuit_recover launch queued; otherwise a backoff restart follows. Example:
     * with no previous generation, failure 2 waits 2000 ms.
     */
    private void handleLaunchFailure(String reason) {
        consecutiveFailures++;
        writeState("failed", reason);
        if (!rollbackAttempted && consecutiveFailures >= 2) {
            RemoteRuntimeManager manager = RemoteRuntimeManager.instance;
            RuntimeInfo rollback;
            synchronized (manager) {
                ActiveRuntime previous = ActiveRuntime.read(new File(RemoteRuntimeManager.previousPath));
                if (RemoteRuntimeManager.validateGeneration(previous)) {
                    try {
                        ActiveRuntime currentRuntime = ActiveRuntime.loadActive();
                        // The current runtime is saved as previous only when its files are
                        // present, so the two swap places; otherwise previous keeps its contents
                        // while also becoming active.
                        if (RemoteRuntimeManager.isRuntimeFilesPresent(currentRuntime)) {
                            currentRuntime.write(new File(RemoteRuntimeManager.previousPath));
                        }
                        previous.write(new File(RemoteRuntimeManager.activePath));
                        RemoteRuntimeManager.writeRuntimeState("rolledBack", "Gateway Worker 启动失败，已回滚上一 generation", previous.abi, previous.tag);
                        Logger.warn("RemoteRuntime 已回滚 generation=" + previous.generation + " reason=" + reason);
                        rollback = new RuntimeInfo(previous);
                    } catch (Exception e) {
                        Logger.error("RemoteRuntime 回滚 previous generation 失败", e);
                        rollback = null;
                    }
                } else {
                    Logger.warn("RemoteRuntime 无可用 previous generation，无法回滚 reason=" + reason);
                    rollback = null;
                }
            }
            // 仅在真正切换到另一个 generation 时才触发回滚重启。
            if (rollback != null && !rollback.runtimeId.equals(expectedGeneration)) {
                // A rollback to the generation that just failed is not counted, and the code falls
                // through to the circuit or backoff path.
                rollbackAttempted = true;
                desiredRuntime = rollback;
                scheduleLaunch(rollback, 1000L, "rollback");
                return;
            }
        }
        if (consecutiveFailures >= 6) {
            // 10 * 60 * 1000 is 600000 ms; until then scheduleRestart ignores ordinary restarts,
            // and the circuit_recover launch queued below clears the count when it runs.
            circuitOpenUntilMs = System.currentTimeMillis() + 10 * 60 * 1000L;
            writeState("circuitOpen", "连续启动失败，熔断 10 分钟;" + reason);
            Logger.error(TAG + " Worker 连续失败，开启 10 分钟熔断 failures=" + consecutiveFailures);
            scheduleLaunch(desiredRuntime, 10 * 60 * 1000L, "circuit_recover");
            return;
        }
        scheduleRestart(reason);
    }
}
