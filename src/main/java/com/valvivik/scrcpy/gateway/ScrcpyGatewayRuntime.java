/*
 * Runs the gateway side of remote screen, file and app control inside the scrcpy process, linking
 * three parties: a WebSocket client to the main process, the native gateway (P2P frames and MQTT),
 * and a Cloudflare tunnel relay manager. Remote commands are tagged with their session, given a
 * fresh gateway-* requestId and recorded in pendingRemoteCommands before being forwarded. Replies
 * coming back over the WebSocket are matched by that id, or by type when it is absent, and are
 * sent back over the transport the session used. Binary replies use the id inside the frame, the
 * legacy upload slot or a single fallback route. The stored configuration, the persisted desired
 * state and a device access lease gate startNative, while a watchdog and an exponential-backoff
 * restart try to keep the native gateway online.
 */
package com.valvivik.scrcpy.gateway;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.runtime.RemoteRuntimeManager;

import com.valvivik.scrcpy.handler.RemoteGatewayAutoRecovery;
import com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore;
import com.valvivik.scrcpy.protocol.BinaryResponseRouteResolver;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scrcpy 进程内 Gateway MQTT 控制常驻运行时的 Java 门面。
 */
public class ScrcpyGatewayRuntime implements ScrcpyTunnelRelayManager.Callback, GatewayWsClient.Listener {
    private static final String TAG = "Scrcpy/Gateway";
    /**
     * Each remembered command pushes its session's broadcast deadline 30 s ahead. IME broadcasts
     * go only to sessions whose deadline has not passed, and heartbeatData reports an active
     * remote session while any entry remains.
     */
    private static final long REMOTE_BROADCAST_ROUTE_TTL_MS = 30_000L;
    /**
     * Lifetime of the legacy upload route and of the single-slot binary route. Both routes are
     * stamped with now + 60 s whenever they are set.
     */
    private static final long BINARY_RESPONSE_ROUTE_TTL_MS = 60_000L;
    /**
     * Rate limit for the warning that a binary reply without a requestId fell back to the single
     * slot. It is logged at most once per 60 s.
     */
    private static final long LEGACY_BINARY_ROUTE_WARNING_INTERVAL_MS = 60_000L;
    /**
     * Header bytes of a relay raw frame: magic, stream marker, then a kind byte.
     * decodeRelayRawBinaryFrame and encodeRelayRawBinaryFrame map the two screen kinds to and from
     * the stream-kind strings below.
     */
    private static final byte RAW_BINARY_MAGIC = 0x01;
    private static final byte RAW_BINARY_STREAM_MARKER = 0x40;
    private static final byte RAW_BINARY_SCREEN_CONTROL = 0x02;
    private static final byte RAW_BINARY_SCREEN_VIDEO_DATAGRAM = 0x03;
    /**
     * Stream-kind names passed to the native binary sender and to the screen bridges. Only the two
     * screen kinds have a relay kind byte.
     */
    private static final String STREAM_KIND_FILE = "file";
    private static final String STREAM_KIND_SCREEN_CONTROL = "screenControl";
    private static final String STREAM_KIND_SCREEN_VIDEO_DATAGRAM = "screenVideoDatagram";
    /**
     * Backoff base and cap used by scheduleRestart. The delay is 2000 << min(attempts-1, 5),
     * capped at 60000, so attempts 1 to 5 wait 2, 4, 8, 16 and 32 s, and attempt 6 onward wait 60
     * s instead of 64 s.
     */
    private static final long RESTART_BASE_DELAY_MS = 2000L;
    private static final long RESTART_MAX_DELAY_MS = 60000L;
    /**
     * The watchdog first runs 10 s after start, then reschedules itself every 30 s until
     * destroyed.
     */
    private static final long WATCHDOG_INTERVAL_MS = 30000L;
    private static final long WATCHDOG_INITIAL_DELAY_MS = 10_000L;
    /**
     * Published by start(). getInstance returns null before the first start.
     */
    private static volatile ScrcpyGatewayRuntime instance;

    private final ScrcpyGatewayConfigStore configStore;
    private final GatewayWsClient wsClient;
    /**
     * "legacy" when no activation config was given, otherwise the config's generation or "". Video
     * frames carrying another generation are dropped in onBinary, and the value is echoed in
     * video-attach and RTT messages to the main process.
     */
    private final String workerGeneration;
    // key = 远程 sessionId。
    private final ConcurrentMap<String, ScrcpyScreenP2pBridge> screenBridges = new ConcurrentHashMap<>();
    /**
     * Receives relay callbacks on this instance and posts work through mainHandler.
     */
    private final ScrcpyTunnelRelayManager tunnelRelayManager;
    /**
     * Remote sessionId to "p2p" or "cloudflare_relay". It picks the send path for broadcasts, and
     * a P2P "closed" status is ignored for sessions marked as relay.
     */
    private final Map<String, String> remoteTransports = new ConcurrentHashMap<>();
    private final ScrcpyGatewayStatus status = new ScrcpyGatewayStatus();
    private final Handler mainHandler;
    /**
     * Keyed by a random bridgeRequestId. The callback is removed either by the main process's
     * attach result or by the 8 s timeout, and whichever comes first wins, so neither path can
     * fire it twice.
     */
    private final ConcurrentMap<String, VideoAttachCallback> videoAttachCallbacks = new ConcurrentHashMap<>();
    /**
     * Single daemon thread that runs lease expiry checks, expiry cleanup retries and MQTT release
     * checks. destroy shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService expiryExecutor =
            Executors.newSingleThreadScheduledExecutor(ScrcpyGatewayRuntime::createExpiryThread);
    // key = Gateway 生成的 requestId，value = 远程来源，用于把回包回送到源远程会话。
    private final Map<String, PendingRemoteCommand> pendingRemoteCommands = new LinkedHashMap<>();
    private final RemoteScrcpyCompatibility scrcpyCompatibility = new RemoteScrcpyCompatibility();
    /**
     * Remote sessionId to the epoch-ms deadline until which it receives IME broadcasts. Expired
     * entries are pruned only while broadcasting.
     */
    private final ConcurrentMap<String, Long> remoteBroadcastDeadlines = new ConcurrentHashMap<>();
    // key = 远程 sessionId，value = 共享访问策略。
    private final Map<String, JSONObject> sharedSessions = new HashMap<>();
    /**
     * Fallback route for binary replies that carry no requestId. It is overwritten by each new
     * binary-response command and cleared on expiry, on completion or by disableRemoteAccess.
     */
    private PendingRemoteCommand activeBinaryResponseRoute;
    private long lastLegacyBinaryRouteWarningAtMs;
    /**
     * The session currently owning a legacy upload. Other sessions are refused until it expires,
     * and a 0x13 reply or disableRemoteAccess clears it.
     */
    private PendingRemoteCommand legacyUploadRoute;
    /**
     * The current device access lease. Expiry tasks compare it by identity, so replacing or
     * clearing it makes pending checks for the old lease stop.
     */
    private GatewayDeviceAccessLease deviceLease;
    private ScheduledFuture<?> expiryTask;
    private boolean watchdogStarted;
    /**
     * Consecutive restart count, capped at 8 and reset to 0 when the gateway reports "online".
     */
    private int restartAttempts;
    /**
     * True while a restartRunnable is posted. It stops repeated error states from stacking several
     * restarts.
     */
    private boolean restartScheduled;
    /**
     * Set first in destroy. Every entry point and scheduled task checks it so that nothing runs
     * after teardown.
     */
    private volatile boolean destroyed;

    /**
     * Outcome of asking the main process to attach a server video sink. It is called once, with
     * onStarted or onFailure.
     */
    public interface VideoAttachCallback {
        void onStarted();
        void onFailure(String errorCode, String message);
    }

    /**
     * Where to send the reply for a forwarded remote command. It holds the remote session, the
     * remote requestId, the transport and an epoch-ms expiry. A null module or OCI name/tag
     * becomes "", and a null transport becomes "p2p".
     */
    public static final class PendingRemoteCommand {
        final String sessionId;
        final String requestId;
        final String commandType;
        final String module;
        final String transport;
        final long expiresAtMs;
        final String ociName;
        final String ociTag;
        final String scrcpyVersion;

        public PendingRemoteCommand(String sessionId, String requestId, String commandType, String module,
                                    String transport, long expiresAtMs, String ociName, String ociTag,
                                    String scrcpyVersion) {
            this.sessionId = sessionId;
            this.requestId = requestId;
            this.commandType = commandType;
            this.module = module == null ? "" : module;
            this.transport = transport == null ? "p2p" : transport;
            this.expiresAtMs = expiresAtMs;
            this.ociName = ociName == null ? "" : ociName;
            this.ociTag = ociTag == null ? "" : ociTag;
            this.scrcpyVersion = scrcpyVersion;
        }
    }

    /**
     * A relay raw frame split into its stream kind and body. The 3-byte header is not part of
     * payload.
     */
    public static final class RawRelayBinaryFrame {
        final String streamKind;
        final byte[] payload;

        public RawRelayBinaryFrame(String streamKind, byte[] payload) {
            this.streamKind = streamKind;
            this.payload = payload;
        }
    }

    public int multiClientProtocol() {
        return 1;
    }

    public ScrcpyGatewayRuntime() {
        this(null);
    }

    /**
     * Injects the Android context into native code before anything else touches it. It then wires
     * this instance as the WebSocket listener and relay callback, and seeds the status fields from
     * the config store and the persisted desired state.
     */
    public ScrcpyGatewayRuntime(JSONObject activationConfig) {
        // 初始化 native 时注入 Android Context。
        ScrcpyGatewayNative.initAndroidContext(FakeContext.get());
        configStore = new ScrcpyGatewayConfigStore();
        wsClient = new GatewayWsClient(activationConfig);
        workerGeneration = activationConfig == null ? "legacy" : activationConfig.optString("generation", "");
        // Set before start() calls wsClient.start(), so the first connection events and messages
        // already reach this instance.
        wsClient.listener = this;
        mainHandler = new Handler(Looper.getMainLooper());
        tunnelRelayManager = new ScrcpyTunnelRelayManager(mainHandler, this);
        // The runtime type is decided by the system property valvivik.gateway.worker.
        status.runtimeType = Boolean.getBoolean("valvivik.gateway.worker")
                ? "scrcpy_gateway_worker" : "scrcpy_embedded";
        status.nativeAvailable = ScrcpyGatewayNative.isAvailable();
        status.configured = configStore.hasConfig();
        status.scrcpyAlive = false;
        status.tvDeviceId = configStore.readTvDeviceId();
        status.runtimeInstanceId = configStore.readRuntimeInstanceId();
        status.credentialVersion = configStore.readCredentialVersion();
        status.mqttConfigFingerprint = configStore.readMqttConfigFingerprint();
        // Only ENABLED counts as desired; every other stored state reports false.
        status.desiredEnabled = GatewayAccessStateStore.read() == GatewayAccessStateStore.DesiredState.ENABLED;
        status.updatedAtMs = System.currentTimeMillis();
    }

    public static ScrcpyGatewayRuntime getInstance() {
        return instance;
    }

    /** 启动控制连接，并在已配置且期望开启时启动 Gateway native。 */
    public void start() {
        if (destroyed) return;
        // Published before connecting, so callers of getInstance can reach the runtime once start
        // has begun.
        instance = this;
        wsClient.start();
        GatewayAccessStateStore.DesiredState desired = GatewayAccessStateStore.read();
        if (configStore.hasConfig() && desired == GatewayAccessStateStore.DesiredState.ENABLED) {
            // Native starts only when a config exists and the persisted desired state is ENABLED.
            // Otherwise the runtime stays connected to the main process and waits for a configure
            // or start control message.
            startNative();
        } else {
            String message;
            if (configStore.hasConfig()) {
                updateState(false, "stopped", "");
                message = "Scrcpy/Gateway Gateway 已配置但期望状态=" + desired + "，保持关闭等待主进程恢复判定";
            } else {
                message = "Scrcpy/Gateway 未发现 Gateway 配置，保持 idle，等待 configure";
            }
            Logger.info(message);
        }
        // Started on both branches. Each watchdog run returns early unless the desired state is
        // ENABLED, so an idle runtime is left alone.
        startGatewayWatchdog();
    }

    /**
     * Teardown sets destroyed first so that posted and scheduled work bails out. It then stops the
     * executors, restarts and bridges, closes the relay and the WebSocket, and stops native.
     */
    public void destroy() {
        destroyed = true;
        expiryExecutor.shutdownNow();
        scrcpyCompatibility.clear();
        cancelPendingRestart();
        mainHandler.removeCallbacks(watchdogRunnable);
        for (ScrcpyScreenP2pBridge bridge : screenBridges.values()) {
            bridge.destroy();
        }
        screenBridges.clear();
        tunnelRelayManager.destroy();
        wsClient.destroy();
        // Runs after wsClient.destroy with destroyed already true, so it pushes scrcpyAlive=false
        // to native before native is stopped.
        syncScrcpyConnectionState();
        ScrcpyGatewayNative.stop();
        updateState(false, "stopped", "");
    }

    /**
     * Dispatches cursorGateway* control messages from the main process. Configure sends its own
     * status and returns, and unknown types return silently. Every other handled type falls
     * through to sendStatus. Any exception becomes a cursorGatewayError reply; it also moves the
     * runtime to "error" unless the message starts with REMOTE_SHARED_CONFIG_.
     */
    public void handleControlMessage(JSONObject message) {
        if (destroyed) return;
        final String type = message.optString("type", "");
        final String requestId = message.optString("requestId", "");
        try {
            switch (type) {
                case "cursorGatewayConfigure": {
                    handleConfigure(message, requestId);
                    return;
                }
                case "cursorGatewayStart":
                    // The desired state is persisted before starting, because startNative refuses
                    // to run while the stored state is DISABLED.
                    GatewayAccessStateStore.write(true, "cursorGatewayStart");
                    cancelPendingRestart();
                    startNative();
                    break;
                case "cursorGatewayStop":
                    GatewayAccessStateStore.write(false, "cursorGatewayStop");
                    cancelPendingRestart();
                    ScrcpyGatewayNative.stop();
                    updateState(false, "stopped", "");
                    break;
                case "cursorGatewayDisable": {
                    // 本地或 recovery 中的凭证版本比命令期望的新时，忽略该停用命令。
                    long expectedVersion = message.optLong("expectedCredentialVersion", 0L);
                    if (expectedVersion > 0L) {
                        JSONObject latest = RemoteGatewayRecoveryStore.read();
                        long latestVersion = latest == null ? 0L : latest.optLong("credentialVersion", 0L);
                        if (configStore.readCredentialVersion() > expectedVersion
                                || latestVersion > expectedVersion) break;
                    }
                    disableRemoteAccess("cursorGatewayDisable");
                    break;
                }
                case "cursorGatewayRestart":
                    cancelPendingRestart();
                    ScrcpyGatewayNative.stop();
                    startNative();
                    break;
                case "cursorGatewayAbortInitialization":
                    // 只关闭同版本的 initializing 租约。
                    synchronized (this) {
                        if (deviceLease != null && "initializing".equals(deviceLease.mode)
                                && deviceLease.credentialVersion
                                == message.optLong("credentialVersion")) {
                            disableRemoteAccess("initialization_rejected");
                        }
                    }
                    break;
                case "cursorGatewayDeviceAccess":
                    // getJSONObject throws when deviceAccess is absent, so that case ends in the
                    // catch block as an error reply.
                    updateDeviceAccess(message.getJSONObject("deviceAccess"));
                    break;
                case "cursorGatewayStatus":
                    refreshNativeStatus();
                    break;
                default:
                    Logger.debug("Scrcpy/Gateway 忽略未知 Gateway 消息: " + type);
                    return;
            }
            sendStatus(requestId);
        } catch (Exception e) {
            // 共享配置的明确错误码不覆盖运行状态。
            String error = e.getMessage();
            // Exceptions with a null message also reach updateState, so the runtime enters
            // "error". That state is recoverable and therefore schedules a restart.
            if (error == null || !error.startsWith("REMOTE_SHARED_CONFIG_")) {
                updateState(false, "error", e.getMessage());
            }
            sendError(requestId, type, e.getMessage());
        }
    }

    /**
     * Routes a JSON reply from scrcpy back to the remote session that asked for it. The reply is
     * matched to a pending command by gateway requestId, or by type when the id is missing, and is
     * dropped once expired. It is then copied, screen compatibility is applied, and it is sent
     * over that session's transport. Replies with no match go to the broadcast path instead.
     */
    public void handleScrcpyResponse(JSONObject response) {
        if (destroyed || response == null) return;
        String requestId = response.optString("requestId", "");
        // Scrcpy may omit requestId. findPendingRequestIdForResponse then recovers it only when
        // exactly one pending command fits the reply's type.
        if (requestId.isEmpty()) requestId = findPendingRequestIdForResponse(response);
        if (requestId.isEmpty()) {
            // 无法关联到远程请求的消息按广播路由。
            routeScrcpyBroadcastToRemote(response);
            return;
        }
        PendingRemoteCommand pending = pendingRemoteCommands.get(requestId);
        // Ids without a pending entry are dropped silently. This covers completed or expired
        // commands and gateway-cleanup-* stops.
        if (pending == null) {
            return;
        }
        if (System.currentTimeMillis() > pending.expiresAtMs) {
            Logger.warn("Scrcpy/Gateway 远程回包已过期，丢弃 requestId=" + requestId);
            pendingRemoteCommands.remove(requestId);
            return;
        }
        // Works on a copy so the parsed message is not changed. The internal routing fields are
        // stripped, and the gateway requestId stays in place until sendJsonResponseToRemote swaps
        // in the remote one.
        JSONObject dispatchResponse = new JSONObject();
        try {
            dispatchResponse = new JSONObject(response.toString());
            dispatchResponse.put("requestId", requestId);
            dispatchResponse.remove("_remoteSessionId");
            dispatchResponse.remove("_remoteRequestId");
        } catch (Exception ignored) {
        }
        try {
            // A screenControlInfo that answers a pending installScrcpyServerJar is negotiated
            // against the scrcpy version the remote requested. Any other screenControlInfo is
            // adapted for its session. If either step throws, the pending entry is dropped and
            // nothing is sent to the remote.
            if ("installScrcpyServerJar".equals(pending.commandType)
                    && "screenControlInfo".equals(dispatchResponse.optString("type"))) {
                scrcpyCompatibility.prepareReply(
                        pending.sessionId, pending.scrcpyVersion, dispatchResponse);
                Logger.info("Scrcpy/Gateway 屏幕兼容协商结果 sessionId=" + pending.sessionId
                        + " version=" + pending.scrcpyVersion
                        + " ok=" + dispatchResponse.optBoolean("ok"));
            } else if ("screenControlInfo".equals(dispatchResponse.optString("type"))) {
                scrcpyCompatibility.adaptInfoReply(pending.sessionId, dispatchResponse);
            }
        } catch (Exception e) {
            Logger.error("Scrcpy/Gateway 屏幕兼容回包失败 requestId=" + requestId, e);
            pendingRemoteCommands.remove(requestId);
            return;
        }
        // Only a successful screenControlStart that carries a data object is held back. Its
        // pending entry is removed here because the bridge callbacks send the final reply
        // themselves.
        if (shouldDelayScreenStartReply(dispatchResponse)) {
            // 屏幕启动成功回包要等 P2P 桥就绪后再回送。
            pendingRemoteCommands.remove(requestId);
            startScreenBridgeThenReply(pending, requestId, dispatchResponse);
            return;
        }
        sendJsonResponseToRemote(pending, requestId, dispatchResponse);
        // ociInstallApkProgress and ociInstallApkConfirm keep the entry, so later replies of the
        // same install still route. ociInstallApkResult and every other type close it.
        if (shouldCompletePendingRemoteCommand(dispatchResponse)) {
            pendingRemoteCommands.remove(requestId);
        }
    }

    @Override
    public void onRelayJsonCommand(JSONObject message, String remoteSessionId) {
        if (destroyed || message == null) return;
        try {
            remoteTransports.put(remoteSessionId, "cloudflare_relay");
            // A preparation command from a shared relay session becomes a read-only
            // screenControlInfo negotiation and is not forwarded as-is.
            if (tunnelRelayManager.isSharedSession(remoteSessionId)
                    && RemoteScrcpyCompatibility.isPreparation(message)) {
                prepareSharedScrcpy(message, remoteSessionId, "cloudflare_relay");
                return;
            }
            if (rejectRemoteFileCancelIfNotOwner(
                    message, remoteSessionId, "cloudflare_relay")) {
                return;
            }
            // These markers feed rememberRemoteCommand's requestId fallback and are stripped again
            // before the command is sent to scrcpy.
            message.put("_remoteSessionId", remoteSessionId);
            message.put("_remoteTransport", "cloudflare_relay");
            rememberRemoteCommand(message, remoteSessionId, message.optString("requestId", ""));
            forwardToScrcpy(message);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 处理 relay JSON 命令失败: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onRelayBinaryCommand(byte[] messagePayload, String remoteSessionId) {
        if (destroyed || messagePayload == null) return;
        // 先尝试作为屏幕 raw 帧交给桥处理；不是时按上传路由转发给 scrcpy。
        RawRelayBinaryFrame rawFrame = decodeRelayRawBinaryFrame(messagePayload);
        ScrcpyScreenP2pBridge bridge = screenBridges.get(remoteSessionId);
        if (rawFrame != null && bridge != null && bridge.handleRemoteBinaryFrame(rawFrame.streamKind, rawFrame.payload)) {
            return;
        }
        // false means the frame was too short, had no session, or was refused because another
        // session owns the upload. In the refused case a failure reply has already been sent.
        if (!rememberUploadBinaryResponseRoute(messagePayload, remoteSessionId, "cloudflare_relay")) return;
        forwardBinaryToScrcpy(messagePayload);
    }

    @Override
    public void onRelayClosed(String remoteSessionId) {
        closeScreenBridge(remoteSessionId);
        closeLegacyUpload(remoteSessionId);
        remoteTransports.remove(remoteSessionId);
        remoteBroadcastDeadlines.remove(remoteSessionId);
        try {
            final JSONObject disconnected = new JSONObject();
            disconnected.put("type", "gatewayRemoteDisconnected");
            disconnected.put("_gatewayRemoteSession", remoteSessionId);
            forwardToScrcpy(disconnected);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 中继会话清理失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Refreshes from native under the instance lock and returns a status snapshot with an empty
     * requestId.
     */
    public synchronized JSONObject getStatusJsonSync() {
        refreshNativeStatus();
        return status.toJson("");
    }

    /**
     * Auto-recovery configure path. It saves the config, refreshes the status fields, stores the
     * recovery data, marks the desired state enabled, resets the disable-cleanup flags and starts
     * native. Unlike handleConfigure it runs no shared-access checks and does not change the
     * device lease.
     */
    public synchronized JSONObject configureSync(JSONObject message) throws IOException, NoSuchAlgorithmException {
        File config = configStore.saveFromControlMessage(message);
        status.configured = true;
        status.tvDeviceId = configStore.readTvDeviceId();
        status.runtimeInstanceId = configStore.readRuntimeInstanceId();
        status.credentialVersion = configStore.readCredentialVersion();
        status.mqttConfigFingerprint = configStore.readMqttConfigFingerprint();
        Logger.info("Scrcpy/Gateway Gateway 配置完成(AutoRecovery): " + config.getAbsolutePath());
        saveRecoveryIfPresent(message);
        GatewayAccessStateStore.write(true, "autoRecoveryConfigure");
        resetDisableCleanupStatus();
        cancelPendingRestart();
        startNative();
        return status.toJson("");
    }

    /**
     * Turns remote access off locally. Every step runs even if an earlier one throws: stop the
     * relay, drop bridges and routes, stop native, clear config and recovery. The status is then
     * set to "disabled" with each step's outcome. If persisting the state, stopping native or
     * clearing either store failed, it still throws IllegalStateException after the status update,
     * which the expiry path catches and retries.
     */
    public synchronized JSONObject disableRemoteAccess(String source) {
        status.desiredEnabled = false;
        cancelPendingRestart();
        // Cancels the lease expiry check first, so it cannot start a second disable while this one
        // runs.
        if (expiryTask != null) expiryTask.cancel(false);
        final boolean statePersisted = GatewayAccessStateStore.write(false, source);
        try {
            // 任一步骤异常都继续后续清理，最终结果中暴露各步骤状态。
            tunnelRelayManager.stop("remote_access_disabled");
        } catch (Throwable stopFailed) {
            Logger.warn("Scrcpy/Gateway 停止 Cloudflare relay 失败: " + stopFailed.getMessage());
        }
        try {
            for (ScrcpyScreenP2pBridge bridge : screenBridges.values()) bridge.destroy();
            screenBridges.clear();
            pendingRemoteCommands.clear();
            scrcpyCompatibility.clear();
            activeBinaryResponseRoute = null;
            remoteBroadcastDeadlines.clear();
            legacyUploadRoute = null;
        } catch (Throwable cleanupFailed) {
            Logger.warn("Scrcpy/Gateway 清理远程 session 路由失败: " + cleanupFailed.getMessage());
        }
        boolean gatewayStopped = false;
        try {
            // Native stop counts as successful only when it returns 0.
            gatewayStopped = ScrcpyGatewayNative.stop() == 0;
        } catch (Throwable nativeFailed) {
            Logger.warn("Scrcpy/Gateway 停止 Gateway native 失败: " + nativeFailed.getMessage());
        }
        boolean configCleared = true;
        try {
            configStore.clear();
        } catch (Throwable configFailed) {
            configCleared = false;
            Logger.warn("Scrcpy/Gateway 清理 Gateway 配置失败: " + configFailed.getMessage());
        }
        boolean recoveryCleared = false;
        try {
            recoveryCleared = RemoteGatewayRecoveryStore.clear();
        } catch (Throwable recoveryFailed) {
            Logger.warn("Scrcpy/Gateway 清理 recovery 凭据失败: " + recoveryFailed.getMessage());
        }
        // Read back from the store rather than assumed, so a failed clear still shows
        // configured=true.
        status.configured = configStore.hasConfig();
        status.running = false;
        status.gatewayStopped = gatewayStopped;
        status.mqttConnectionReleased = false;
        // 后台确认 MQTT 线程与连接是否已释放。
        if (!destroyed) verifyStoppedConnection(deviceLease, 0);
        status.configCleared = configCleared;
        status.recoveryCleared = recoveryCleared;
        // Credential fields are zeroed only when the config is actually gone.
        status.credentialVersion = status.configured ? configStore.readCredentialVersion() : 0L;
        status.mqttConfigFingerprint = status.configured ? configStore.readMqttConfigFingerprint() : "";
        updateState(false, "disabled", "");
        Logger.info("Scrcpy/Gateway 外网访问本地关闭结果 source=" + source
                + " statePersisted=" + statePersisted
                + " gatewayStopped=" + gatewayStopped
                + " configCleared=" + configCleared
                + " recoveryCleared=" + recoveryCleared);
        if (!statePersisted || !gatewayStopped || !configCleared || !recoveryCleared) {
            throw new IllegalStateException("外网连接清理未全部完成：statePersisted=" + statePersisted
                    + ", gatewayStopped=" + gatewayStopped + ", configCleared=" + configCleared
                    + ", recoveryCleared=" + recoveryCleared);
        }
        return status.toJson("");
    }

    public boolean isConfigured() {
        return configStore.hasConfig();
    }

    public boolean isNativeAvailable() {
        return ScrcpyGatewayNative.isAvailable();
    }

    /**
     * Locked stop-then-start that also cancels any pending backoff restart, so the two cannot
     * overlap.
     */
    public synchronized void restartSync() {
        cancelPendingRestart();
        ScrcpyGatewayNative.stop();
        startNative();
    }

    /**
     * Both accessors poll native first, so they return live values rather than the last event's.
     */
    public String lastError() {
        refreshNativeStatus();
        return status.lastError;
    }

    public String currentState() {
        refreshNativeStatus();
        return status.lastState;
    }

    /** 心跳扩展数据。 */
    @Override
    public JSONObject heartbeatData() {
        JSONObject data = getStatusJsonSync();
        try {
            data.put("activeRemoteSession", !remoteBroadcastDeadlines.isEmpty());
        } catch (Exception ignored) {}
        return data;
    }

    @Override
    public void onConnected() {
        // Connection changes are applied on the main looper, where syncScrcpyConnectionState
        // pushes the new liveness flag to native.
        mainHandler.post(() -> syncScrcpyConnectionState());
    }

    @Override
    public void onDisconnected() {
        mainHandler.post(() -> syncScrcpyConnectionState());
    }

    @Override
    public void onMessage(String message) {
        if (destroyed || message == null) return;
        try {
            final JSONObject json = new JSONObject(message);
            final String type = json.optString("type", "");
            if ("gatewayWorkerStop".equals(type)) {
                Logger.info("Scrcpy/Gateway 收到主进程停止指令 reason=" + json.optString("reason", ""));
                GatewayWorkerMain.shutdown(0);
                return;
            }
            if ("gatewayWorkerScrcpyBroadcast".equals(type)) {
                handleScrcpyBroadcast(json.optJSONObject("payload"));
                return;
            }
            if ("gatewayWorkerVideoAttachResult".equals(type)) {
                // Removing the callback claims it, so a later timeout for the same bridgeRequestId
                // finds nothing.
                final VideoAttachCallback callback = videoAttachCallbacks.remove(
                        json.optString("bridgeRequestId", ""));
                if (callback != null) {
                    if (json.optBoolean("ok", false)) callback.onStarted();
                    else callback.onFailure(json.optString("code",
                            "P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED"),
                            json.optString("message", "主进程视频桥接失败"));
                }
                return;
            }
            if (type.startsWith("cursorGateway")) {
                mainHandler.post(() -> handleControlMessage(json));
                return;
            }
            mainHandler.post(() -> handleScrcpyResponse(json));
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 解析 scrcpy 回包失败: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onBinary(byte[] payload) {
        if (destroyed || payload == null) return;
        GatewayWorkerVideoBridge.VideoFrame video = GatewayWorkerVideoBridge.decode(payload);
        if (video != null) {
            // Frames from another worker generation are stale and are never forwarded.
            if (!workerGeneration.equals(video.generation)) {
                Logger.warn("Scrcpy/Gateway 丢弃旧 generation 视频帧: " + video.generation);
                return;
            }
            ScrcpyScreenP2pBridge bridge = screenBridges.get(video.remoteSessionId);
            if (bridge != null && bridge.screenSessionId().equals(video.screenSessionId)) {
                boolean ok = "cloudflare_relay".equals(video.transport)
                    ? sendRelayRawBinaryFrame(video.remoteSessionId, video.streamKind, video.payload)
                    : sendNativeScreenVideoFrame(
                    video.remoteSessionId, video.screenSessionId, video.streamKind, video.payload);
                if (!ok) {
                    mainHandler.post(() -> closeBridgeForVideoFrame(video));
                }
            }
            return;
        }
        mainHandler.post(() -> handleScrcpyBinaryResponse(payload));
    }

    /** 主进程视频桥接未在时限内应答时，以超时失败回调。 */
    private void failVideoSinkTimeout(String bridgeRequestId) {
        VideoAttachCallback callback = videoAttachCallbacks.remove(bridgeRequestId);
        if (callback != null) callback.onFailure(
                "P2P_DIRECT_VIDEO_SINK_TIMEOUT",
                "主进程视频桥接准备超时");
    }

    public void handleScrcpyBinaryResponse(byte[] payload) {
        // Sends a binary reply from scrcpy back to its remote session. It unwraps the frame and
        // picks the route: the legacy upload slot for 0x12/0x13, otherwise the requestId or the
        // single slot. It restores the remote requestId, then sends over the relay, as a raw P2P
        // file frame, or base64 inside a JSON P2P frame.
        if (destroyed || payload == null) return;
        // A wrapped reply carries its requestId outside the inner frame and is unwrapped first.
        // Otherwise the id is read from the frame itself, and may be empty.
        String requestId = BinaryResponseRouteResolver.wrappedRequestId(payload);
        if (!requestId.isEmpty()) {
            payload = BinaryResponseRouteResolver.unwrapReply(payload);
        } else {
            requestId = BinaryResponseRouteResolver.requestId(payload);
        }
        // 0x12/0x13 是旧上传的回包，走上传路由；0x13 结束上传。
        boolean uploadResponse = payload.length >= 2
                && ((payload[1] & 0xFF) == 0x12 || (payload[1] & 0xFF) == 0x13);
        PendingRemoteCommand pending = uploadResponse
                ? legacyUploadRoute : findBinaryResponseRoute(requestId);
        // A 0x13 frame still goes out through the route read above, but frees the upload slot for
        // other sessions first.
        if (uploadResponse && (payload[1] & 0xFF) == 0x13) {
            legacyUploadRoute = null;
        }
        if (pending == null) {
            Logger.warn("Scrcpy/Gateway 收到 binary 回包但没有可关联的远程请求");
            return;
        }
        // Writes the remote requestId into the frame. A null result means the frame could not be
        // rewritten and nothing is sent.
        payload = BinaryResponseRouteResolver.replaceRequestId(payload, pending.requestId);
        if (payload == null) {
            return;
        }
        // Relay sessions receive the rewritten frame unchanged, whatever its message type.
        if ("cloudflare_relay".equals(pending.transport)) {
            if (!tunnelRelayManager.sendBinaryResponse(pending.sessionId, payload)) {
                Logger.warn("Scrcpy/Gateway 发送 relay binary 回包失败 requestId=" + pending.requestId);
            }
            completeBinaryRoute(requestId, pending);
            return;
        }
        // Frames listed by isFileBinaryResponse go on the native "file" stream. Other binary
        // replies are base64-encoded into a {type:"binary"} JSON frame.
        if (isFileBinaryResponse(payload)) {
            int code = ScrcpyGatewayNative.sendP2pBinaryFrame(
                    pending.sessionId, STREAM_KIND_FILE, payload);
            if (code != 0) {
                Logger.warn("Scrcpy/Gateway 发送 P2P raw file 回包失败 requestId="
                        + pending.requestId + " code=" + code);
            } else {
                Logger.debug("Scrcpy/Gateway 已发送 P2P raw file 回包 type=" + pending.commandType
                        + " requestId=" + pending.requestId + " bytes=" + payload.length);
            }
            completeBinaryRoute(requestId, pending);
            return;
        }
        try {
            String payloadBase64 = Base64.encodeToString(payload, Base64.NO_WRAP);
            JSONObject binaryJson = new JSONObject();
            binaryJson.put("type", "binary");
            binaryJson.put("requestId", pending.requestId);
            binaryJson.put("payloadBase64", payloadBase64);
            int code = ScrcpyGatewayNative.sendP2pFrame(pending.sessionId, binaryJson.toString());
            if (code != 0) {
                Logger.warn("Scrcpy/Gateway 发送 P2P binary 回包失败 requestId="
                        + pending.requestId + " code=" + code);
            } else {
                Logger.debug("Scrcpy/Gateway 已发送 P2P binary 回包 type=" + pending.commandType
                        + " requestId=" + pending.requestId + " bytes=" + payload.length);
            }
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 发送 P2P binary 回包异常: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Posts routing of a scrcpy broadcast to the main looper, where the route maps are updated.
     */
    public void handleScrcpyBroadcast(JSONObject response) {
        if (destroyed || response == null) return;
        mainHandler.post(() -> routeScrcpyBroadcastToRemote(response));
    }

    /**
     * Native callbacks are moved to the main looper, so all event handling runs there.
     */
    public void onNativeEvent(String eventJson) {
        if (destroyed) return;
        mainHandler.post(() -> handleNativeEventOnMain(eventJson));
    }

    public void onNativeBinaryEvent(String eventJson, byte[] payload) {
        if (destroyed) return;
        mainHandler.post(() -> handleNativeBinaryEventOnMain(eventJson, payload));
    }

    /**
     * Handles JSON events from native. These cover shared-session policies, shared access checks,
     * gateway status, commands from the gateway channel, P2P JSON and base64 binary frames, and
     * P2P session status. Remote commands go through the ownership and shared-policy checks, are
     * recorded, and are forwarded to scrcpy.
     */
    private void handleNativeEventOnMain(String eventJson) {
        if (destroyed) return;
        try {
            final JSONObject event = new JSONObject(eventJson);
            final String type = event.optString("type", "");
            // The policy is kept until expiresAtMs + 5 s and removed only if the stored object is
            // still the same one, so a newer policy for the session survives. An expiry 10 s away
            // is checked at 15 s, and a missing or past expiry at 5 s.
            if ("shared_session_policy".equals(type)) {
                String sessionId = event.getString("sessionId");
                JSONObject policy = event.getJSONObject("sharedAccess");
                sharedSessions.put(sessionId, policy);
                long expiresAtMs = event.optLong("expiresAtMs", 0L);
                long delay = Math.max(0L, expiresAtMs - System.currentTimeMillis());
                // 到期后移除仍是同一策略的共享会话记录。
                mainHandler.postDelayed(() -> {
                    if (sharedSessions.get(sessionId) == policy) {
                        sharedSessions.remove(sessionId);
                    }
                }, delay + 5000L);
                return;
            }
            if ("remote_access_check".equals(type)) {
                tunnelRelayManager.updateSharedAccess(event.getJSONObject("payload"));
                return;
            }
            // Missing fields keep their previous values, except error, which resets to "".
            // handleGatewayStateChanged then resets or schedules the backoff restart.
            if ("gateway_status".equals(type)) {
                status.running = event.optBoolean("running", status.running);
                status.lastState = event.optString("state", status.lastState);
                status.lastError = event.optString("error", "");
                status.updatedAtMs = System.currentTimeMillis();
                handleGatewayStateChanged(status.lastState);
                return;
            }
            if ("gateway_command".equals(type)) {
                final JSONObject payload = event.optJSONObject("payload");
                if (payload == null) return;
                final String commandType = payload.optString("type", "");
                // A disable command needs a positive credential version that is not older than the
                // local one. With local 7, command 6 is ignored and 7 or 8 disables. A
                // trial_expired reason is also ignored while the lease is permanent.
                if ("remote_access_disabled".equals(commandType)) {
                    JSONObject disabledPayload = payload.optJSONObject("payload");
                    long commandVersion = disabledPayload == null ? 0L
                            : disabledPayload.optLong("credentialVersion", 0L);
                    long localVersion = configStore.readCredentialVersion();
                    if (commandVersion <= 0L || localVersion > commandVersion) {
                        Logger.warn("Scrcpy/Gateway 忽略过期关闭命令 requestId="
                                + event.optString("requestId", "")
                                + " localVersion=" + localVersion
                                + " commandVersion=" + commandVersion);
                        return;
                    }
                    // disabledPayload cannot be null here, because a null payload yields version 0
                    // and was rejected above.
                    String source = disabledPayload.optString("reason", "remote_command");
                    if ("trial_expired".equals(source) && deviceLease != null
                            && deviceLease.isPermanent()) return;
                    disableRemoteAccess(source);
                    return;
                }
                if ("start_tunnel_relay".equals(commandType)) {
                    tunnelRelayManager.start(payload, event.optString("sessionId", ""),
                            event.optString("requestId", ""));
                    return;
                }
                if ("stop_tunnel_relay".equals(commandType)) {
                    tunnelRelayManager.stopSession(event.optString("sessionId", ""), "remote_stop");
                    return;
                }
                // Other gateway commands are checked in order: cross-session file cancels, then
                // shared-session policy. They are then recorded and forwarded. The transport comes
                // from the command's own _remoteTransport, defaulting to "p2p".
                String sessionId = event.optString("sessionId", "");
                if (rejectRemoteFileCancelIfNotOwner(payload, sessionId,
                        payload.optString("_remoteTransport", "p2p"))) {
                    return;
                }
                if (rejectSharedCommand(payload, sessionId)) {
                    return;
                }
                rememberRemoteCommand(payload, sessionId, event.optString("requestId", ""));
                forwardToScrcpy(payload);
                return;
            }
            // P2P JSON frames need a session. Unlike gateway commands, the shared-session check
            // runs before the cancel check here.
            if ("p2p_frame_json".equals(type)) {
                final JSONObject payload = event.optJSONObject("payload");
                final String sessionId = event.optString("sessionId", "");
                if (payload == null || sessionId.isEmpty()) return;
                if (rejectSharedCommand(payload, sessionId)) return;
                if (rejectRemoteFileCancelIfNotOwner(payload, sessionId, "p2p")) return;
                rememberRemoteCommand(payload, sessionId, payload.optString("requestId", ""));
                forwardToScrcpy(payload);
                return;
            }
            // Undecodable or empty base64 yields null, which rememberUploadBinaryResponseRoute
            // rejects, so nothing is forwarded.
            if ("p2p_frame_binary".equals(type)) {
                final byte[] payload = decodeBase64Binary(event.optString("payloadBase64", ""));
                if (!rememberUploadBinaryResponseRoute(
                        payload, event.optString("sessionId", ""), "p2p")) return;
                forwardBinaryToScrcpy(payload);
                return;
            }
            if ("p2p_status".equals(type)) {
                // relay 会话不因 P2P 关闭事件而断开。
                boolean closed = "closed".equals(event.optString("state"));
                String sessionId = event.optString("sessionId", "");
                // Same cleanup as onRelayClosed, followed by gatewayRemoteDisconnected to scrcpy.
                if (closed && !"cloudflare_relay".equals(remoteTransports.get(sessionId))) {
                    closeScreenBridge(sessionId);
                    closeLegacyUpload(sessionId);
                    remoteTransports.remove(sessionId);
                    remoteBroadcastDeadlines.remove(sessionId);
                    final JSONObject disconnected = new JSONObject();
                    disconnected.put("type", "gatewayRemoteDisconnected");
                    disconnected.put("_gatewayRemoteSession", sessionId);
                    forwardToScrcpy(disconnected);
                }
                Logger.info("Scrcpy/Gateway P2P 状态: sessionId="
                        + event.optString("sessionId", "") + " state="
                        + event.optString("state", ""));
                return;
            }
            Logger.debug("Scrcpy/Gateway native event: " + type);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 处理 native event 失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Handles raw binary frames from native P2P. The session's bridge gets the first chance. Among
     * frames it does not take, only the "file" stream is forwarded to scrcpy after the upload
     * route check; other kinds are logged and dropped.
     */
    private void handleNativeBinaryEventOnMain(String eventJson, byte[] payload) {
        if (destroyed) return;
        try {
            final JSONObject event = new JSONObject(eventJson);
            final String type = event.optString("type", "");
            if ("p2p_frame_binary_raw".equals(type)) {
                final String streamKind = event.optString("streamKind", "");
                final ScrcpyScreenP2pBridge bridge = screenBridges.get(event.optString("sessionId", ""));
                if (bridge != null && bridge.handleRemoteBinaryFrame(streamKind, payload)) return;
                if (!STREAM_KIND_FILE.equals(streamKind)) {
                    Logger.warn("Scrcpy/Gateway 收到未处理 raw binary streamKind="
                            + streamKind + " bytes=" + (payload == null ? 0 : payload.length));
                    return;
                }
                if (!rememberUploadBinaryResponseRoute(
                        payload, event.optString("sessionId", ""), "p2p")) return;
                forwardBinaryToScrcpy(payload);
                return;
            }
            Logger.debug("Scrcpy/Gateway native binary event: " + type);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 处理 native binary event 失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns null for empty or malformed input, so callers treat both the same.
     */
    private byte[] decodeBase64Binary(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 解码 binary 失败: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private void closeScreenBridge(String sessionId) {
        // Detaches the bridge before destroying it, so late frames no longer find it.
        ScrcpyScreenP2pBridge bridge = screenBridges.remove(sessionId);
        if (bridge != null) bridge.destroy();
    }

    private void closeLegacyUpload(String remoteSessionId) {
        // Sends a legacy 0x14 frame to scrcpy when the closing session owns the upload. The route
        // itself stays set until a 0x13 reply arrives, and once past its expiry it no longer
        // blocks other sessions.
        if (legacyUploadRoute != null && legacyUploadRoute.sessionId.equals(remoteSessionId)) {
            forwardBinaryToScrcpy(new byte[]{1, 0x14});
        }
    }

    private void forwardBinaryToScrcpy(byte[] payload) {
        // Empty or null payloads are skipped. Send failures are only logged.
        if (payload == null || payload.length == 0) return;
        try {
            wsClient.sendBinary(payload);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 转发 binary 失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * 旧上传帧（0x10/0x11/0x14）登记上传回包路由；其他会话正占用上传时直接回送失败帧。
     * 返回 false 表示该帧不应转发给 scrcpy。
     */
    private boolean rememberUploadBinaryResponseRoute(byte[] payload, String sessionId, String transport) {
        if (payload == null || payload.length < 2 || sessionId == null || sessionId.isEmpty()) return false;
        // Non-legacy frames are always allowed and leave the upload route alone.
        if (payload[0] != 1) return true;
        byte messageType = payload[1];
        // 16, 17 and 20 are the 0x10, 0x11 and 0x14 legacy upload types named above; any other
        // legacy type passes untouched.
        if (messageType != 16 && messageType != 17 && messageType != 20) return true;
        // Another session's route blocks only until its expiry. After 60 s without frames from the
        // owner, a new session can take over.
        if (legacyUploadRoute != null && !legacyUploadRoute.sessionId.equals(sessionId)
                && legacyUploadRoute.expiresAtMs >= System.currentTimeMillis()) {
            Logger.warn("Scrcpy/Gateway 拒绝其他会话写入旧上传任务 sessionId=" + sessionId);
            byte[] message = "其他连接正在上传文件，请稍后重试".getBytes(StandardCharsets.UTF_8);
            // Failure reply: bytes 1, 19 (0x13) and 1, a zero short, the message length as a
            // big-endian short, then the UTF-8 message, 7 header bytes in all. A 30-byte message
            // gives a 37-byte frame.
            ByteBuffer reply = ByteBuffer.allocate(message.length + 7);
            reply.put((byte) 1).put((byte) 19).put((byte) 1).putShort((short) 0).putShort((short) message.length)
                    .put(message);
            if ("cloudflare_relay".equals(transport)) {
                tunnelRelayManager.sendBinaryResponse(sessionId, reply.array());
            } else {
                ScrcpyGatewayNative.sendP2pBinaryFrame(sessionId, STREAM_KIND_FILE, reply.array());
            }
            return false;
        }
        // Every accepted upload frame re-stamps the route to now + 60 s under a synthetic
        // requestId, so an active upload keeps its ownership.
        legacyUploadRoute = new PendingRemoteCommand(sessionId, "file-upload-" + sessionId, "fileUpload", "",
                transport, System.currentTimeMillis() + BINARY_RESPONSE_ROUTE_TTL_MS, "", "", "");
        return true;
    }

    /**
     * A non-empty requestId is looked up strictly: unknown ids return null and never fall back.
     * Without an id the single slot is used, unless it is empty or another session has a
     * binary-response command pending.
     */
    private PendingRemoteCommand findBinaryResponseRoute(String requestId) {
        cleanupExpiredPendingRemoteCommands();
        if (requestId != null && !requestId.isEmpty()) {
            PendingRemoteCommand pending = pendingRemoteCommands.get(requestId);
            if (pending != null) return pending;
            Logger.warn("Scrcpy/Gateway binary 回包携带未知 requestId=" + requestId);
            return null;
        }
        if (activeBinaryResponseRoute == null) return null;
        // 有其他会话的 binary 请求在途时无法确定归属，不使用单槽路由。
        for (PendingRemoteCommand pending : pendingRemoteCommands.values()) {
            if (isBinaryResponseCommand(pending.commandType)
                    && !pending.sessionId.equals(activeBinaryResponseRoute.sessionId)) {
                return null;
            }
        }
        long now = System.currentTimeMillis();
        // Logs at most once per 60 s however many id-less frames take the slot.
        if (now - lastLegacyBinaryRouteWarningAtMs >= LEGACY_BINARY_ROUTE_WARNING_INTERVAL_MS) {
            lastLegacyBinaryRouteWarningAtMs = now;
            Logger.warn("Scrcpy/Gateway 旧 binary 帧缺少 requestId，使用兼容单槽路由 type="
                    + activeBinaryResponseRoute.commandType);
        }
        return activeBinaryResponseRoute;
    }

    private void completeBinaryRoute(String requestId, PendingRemoteCommand pending) {
        // Clears the single slot only if it is the very route just used and not a file upload. The
        // legacy upload route is cleared separately, by the 0x13 handling.
        if (activeBinaryResponseRoute == pending && !"fileUpload".equals(pending.commandType)) {
            activeBinaryResponseRoute = null;
        }
    }

    private void cleanupExpiredPendingRemoteCommands() {
        // Entries expire strictly after expiresAtMs; one expiring exactly now is kept. Callers run
        // this before any lookup that scans the map.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, PendingRemoteCommand>> iterator = pendingRemoteCommands.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAtMs < now) {
                iterator.remove();
            }
        }
        if (activeBinaryResponseRoute != null && activeBinaryResponseRoute.expiresAtMs < now) {
            activeBinaryResponseRoute = null;
        }
    }

    /** relay raw 帧格式：magic(0x01) + marker(0x40) + 流类型 + payload。 */
    private static RawRelayBinaryFrame decodeRelayRawBinaryFrame(byte[] payload) {
        if (payload == null || payload.length < 3 || payload[0] != RAW_BINARY_MAGIC
                || payload[1] != RAW_BINARY_STREAM_MARKER) {
            return null;
        }
        String streamKind;
        // Only the video-datagram and control kinds are recognised. Any other third byte returns
        // null, and the frame is then treated as ordinary binary.
        if (payload[2] == RAW_BINARY_SCREEN_VIDEO_DATAGRAM) {
            streamKind = STREAM_KIND_SCREEN_VIDEO_DATAGRAM;
        } else if (payload[2] == RAW_BINARY_SCREEN_CONTROL) {
            streamKind = STREAM_KIND_SCREEN_CONTROL;
        } else {
            return null;
        }
        // Copies everything after the 3-byte header. A 3-byte frame gives an empty body.
        byte[] body = new byte[payload.length - 3];
        System.arraycopy(payload, 3, body, 0, body.length);
        return new RawRelayBinaryFrame(streamKind, body);
    }

    private static byte[] encodeRelayRawBinaryFrame(String streamKind, byte[] payload) {
        // Inverse of decodeRelayRawBinaryFrame. A 10-byte screenControl payload becomes 13 bytes
        // starting 0x01, 0x40, 0x02. Any other kind, "file" included, is returned unchanged, with
        // null becoming an empty array.
        byte kind;
        if (STREAM_KIND_SCREEN_VIDEO_DATAGRAM.equals(streamKind)) {
            kind = RAW_BINARY_SCREEN_VIDEO_DATAGRAM;
        } else if (STREAM_KIND_SCREEN_CONTROL.equals(streamKind)) {
            kind = RAW_BINARY_SCREEN_CONTROL;
        } else {
            kind = 0;
        }
        if (kind == 0) {
            return payload == null ? new byte[0] : payload;
        }
        byte[] body = payload == null ? new byte[0] : payload;
        byte[] frame = new byte[body.length + 3];
        frame[0] = RAW_BINARY_MAGIC;
        frame[1] = RAW_BINARY_STREAM_MARKER;
        frame[2] = kind;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    /**
     * Replaces the session's screen bridge, then withholds the successful screenControlStart reply
     * until the bridge has started and, when required, the main-process video sink is attached.
     * The first failure from either side destroys the bridge, asks scrcpy to stop the screen
     * session and sends a failed screenControlStart instead. A reply without data is sent at once.
     */
    private void startScreenBridgeThenReply(PendingRemoteCommand pending, String requestId, JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            sendJsonResponseToRemote(pending, requestId, response);
            return;
        }
        String acceptedVideoSource = data.optString("acceptedVideoSource", "");
        // A sink is needed for p2p with scrcpyRustP2pMsvd2Sink and for cloudflare_relay with
        // scrcpyCloudflareRelaySink. For example, p2p with the relay sink needs none.
        boolean requiresServerVideoSink = (
                "p2p".equals(pending.transport)
                        && "scrcpyRustP2pMsvd2Sink".equals(acceptedVideoSource))
                || ("cloudflare_relay".equals(pending.transport)
                && "scrcpyCloudflareRelaySink".equals(acceptedVideoSource));
        String screenSessionId = data.optString("sessionId", "");

        final ScrcpyScreenP2pBridge bridge = new ScrcpyScreenP2pBridge(screenSessionId);
        // Any previous bridge for the same remote session is destroyed; one bridge per remote
        // session.
        ScrcpyScreenP2pBridge previous = screenBridges.put(pending.sessionId, bridge);
        if (previous != null) previous.destroy();

        AtomicBoolean replied = new AtomicBoolean(false);
        // Starts true when no sink is needed, so bridge readiness alone can trigger the reply.
        AtomicBoolean videoSinkReady = new AtomicBoolean(!requiresServerVideoSink);
        AtomicBoolean bridgeReady = new AtomicBoolean(false);
        Runnable sendReplyIfReady = () -> {
            if (videoSinkReady.get() && bridgeReady.get()) {
                // A bridge replaced by a newer start does not reply for the old request.
                if (screenBridges.get(pending.sessionId) != bridge) {
                    return;
                }
                // The compare-and-set makes success and failure mutually exclusive, and only the
                // first of them sends anything.
                if (!replied.compareAndSet(false, true)) {
                    return;
                }
                Logger.info("Scrcpy/Gateway screen P2P 启动前置条件全部完成，发送 screenControlStart 回包 requestId="
                        + requestId + " source=" + acceptedVideoSource);
                sendJsonResponseToRemote(pending, requestId, response);
            }
        };
        if (requiresServerVideoSink) {
            requestMainProcessVideoSink(pending, screenSessionId, new VideoAttachCallback() {
                @Override public void onStarted() {
                    videoSinkReady.set(true);
                    Logger.info("Scrcpy/Gateway 主进程 server video sink 已准备 requestId=" + requestId);
                    sendReplyIfReady.run();
                }

                @Override public void onFailure(String errorCode, String message) {
                    if (!replied.compareAndSet(false, true)) {
                        return;
                    }
                    closeFailedScreenBridge(pending.sessionId, screenSessionId, bridge);
                    JSONObject failed = buildScreenBridgeFailedPayload(requestId, errorCode, message);
                    sendJsonResponseToRemote(pending, requestId, failed);
                }
            });
        }

        // Bridge output goes through the relay encoder or the native raw sender, matching the
        // transport of the original command.
        bridge.start(pending.sessionId, data,
                "cloudflare_relay".equals(pending.transport)
                        ? this::sendRelayRawBinaryFrame : this::sendNativeRawBinaryFrame,
                new ScrcpyScreenP2pBridge.Callback() {
            @Override public void onStarted() {
                bridgeReady.set(true);
                Logger.info("Scrcpy/Gateway 远程 control 桥已启动，检查 server video sink requestId="
                        + requestId + " source=" + acceptedVideoSource);
                sendReplyIfReady.run();
            }

            @Override public void onFailure(String errorCode, String message) {
                if (!replied.compareAndSet(false, true)) {
                    return;
                }
                closeFailedScreenBridge(pending.sessionId, screenSessionId, bridge);
                JSONObject failed = buildScreenBridgeFailedPayload(requestId, errorCode, message);
                Logger.warn("Scrcpy/Gateway screen P2P 桥启动失败，发送 screenControlStart 失败回包 requestId="
                        + requestId + " error=" + failed.optString("error", ""));
                sendJsonResponseToRemote(pending, requestId, failed);
            }
        });
    }

    private void requestMainProcessVideoSink(
            PendingRemoteCommand pending, String screenSessionId, VideoAttachCallback callback) {
        String bridgeRequestId = "video-" + UUID.randomUUID();
        videoAttachCallbacks.put(bridgeRequestId, callback);
        try {
            JSONObject attach = new JSONObject();
            attach.put("type", "gatewayWorkerVideoAttach");
            attach.put("bridgeRequestId", bridgeRequestId);
            attach.put("generation", workerGeneration);
            attach.put("remoteSessionId", pending.sessionId);
            attach.put("screenSessionId", screenSessionId);
            attach.put("transport", pending.transport);
            wsClient.send(attach.toString());
            mainHandler.postDelayed(() -> failVideoSinkTimeout(bridgeRequestId), 8000L);
        } catch (Exception e) {
            videoAttachCallbacks.remove(bridgeRequestId);
            callback.onFailure("P2P_DIRECT_VIDEO_SINK_REQUEST_FAILED",
                    e.getMessage());
        }
    }

    private void closeBridgeForVideoFrame(GatewayWorkerVideoBridge.VideoFrame video) {
        // Closes the bridge only if it still belongs to the frame's screen session, so a send
        // failure from an old session cannot tear down a newer one.
        ScrcpyScreenP2pBridge bridge = screenBridges.get(video.remoteSessionId);
        if (bridge != null && bridge.screenSessionId().equals(video.screenSessionId)) {
            closeFailedScreenBridge(video.remoteSessionId, video.screenSessionId, bridge);
        }
    }

    private boolean sendNativeScreenVideoFrame(
            String remoteSessionId, String screenSessionId, String streamKind, byte[] payload) {
        if (streamKind == null || !streamKind.startsWith("screenVideoDatagram;delivery=reliable;critical=")) {
            return sendNativeRawBinaryFrame(remoteSessionId, streamKind, payload);
        }
        // 可靠视频单元以 JSON 帧发送：critical=<kind>;bootstrapId=<id>。
        String unitKind = "";
        long bootstrapId = 0L;
        // 47 is the length of the prefix above. For "...critical=key;bootstrapId=42", unitKind is
        // "key" and bootstrapId is 42; a missing or non-numeric id stays 0.
        String[] fields = streamKind.substring(47).split(";");
        if (fields.length > 0) unitKind = fields[0];
        for (int index = 1; index < fields.length; index++) {
            if (fields[index].startsWith("bootstrapId=")) {
                try {
                    bootstrapId = Long.parseLong(fields[index].substring(12));
                } catch (NumberFormatException ignored) {
                    bootstrapId = 0L;
                }
            }
        }
        // Only meta, config and key units are sent. Any other kind returns false, which closes the
        // bridge.
        if (!"meta".equals(unitKind)
                && !"config".equals(unitKind)
                && !"key".equals(unitKind)) {
            Logger.warn("Scrcpy/Gateway 拒绝未知可靠视频单元 kind=" + unitKind
                    + " screenSessionId=" + screenSessionId);
            return false;
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("type", "screenControlVideoBootstrapUnit");
            frame.put("sessionId", screenSessionId);
            frame.put("protocolVersion", 1);
            frame.put("unitKind", unitKind);
            frame.put("bootstrapId", bootstrapId);
            frame.put("payloadBase64", Base64.encodeToString(payload, Base64.NO_WRAP));
            int code = ScrcpyGatewayNative.sendP2pFrame(remoteSessionId, frame.toString());
            if (code != 0) {
                Logger.warn("Scrcpy/Gateway 可靠视频单元发送失败 code=" + code
                        + " kind=" + unitKind + " bytes="
                        + (payload == null ? 0 : payload.length)
                        + " screenSessionId=" + screenSessionId);
                return false;
            }
            Logger.info("Scrcpy/Gateway 可靠视频单元已发送 kind=" + unitKind
                    + " bootstrapId=" + bootstrapId + " bytes="
                    + (payload == null ? 0 : payload.length)
                    + " screenSessionId=" + screenSessionId);
            return true;
        } catch (Exception failure) {
            Logger.error("Scrcpy/Gateway 构造可靠视频单元失败 kind=" + unitKind
                    + " screenSessionId=" + screenSessionId, failure);
            return false;
        }
    }

    private boolean sendRelayRawBinaryFrame(String sessionId, String streamKind, byte[] payload) {
        // Wraps screen kinds in the 3-byte relay header before sending. Other kinds pass through
        // as they are.
        return tunnelRelayManager.sendBinaryResponse(
                sessionId, encodeRelayRawBinaryFrame(streamKind, payload));
    }

    private void closeFailedScreenBridge(String sessionId, String screenSessionId, ScrcpyScreenP2pBridge bridge) {
        // The two-argument remove only succeeds while this exact bridge is still mapped, so a
        // newer bridge is left running.
        if (screenBridges.remove(sessionId, bridge)) {
            bridge.destroy();
        }
        try {
            // The stop is always sent, with a gateway-cleanup-* id that has no pending entry, so
            // scrcpy's reply to it is dropped in handleScrcpyResponse.
            JSONObject stop = new JSONObject();
            stop.put("type", "screenControlStop");
            stop.put("requestId", "gateway-cleanup-" + UUID.randomUUID());
            stop.put("_gatewayRemoteSession", sessionId);
            stop.put("sessionId", screenSessionId);
            forwardToScrcpy(stop);
        } catch (Exception e) {
            Logger.warn("Scrcpy/Gateway 回收失败屏幕实例异常 screenSessionId=" + screenSessionId
                    + ": " + e.getClass().getSimpleName());
        }
    }

    /**
     * Failure reply shaped like screenControlStart with ok=false and stage
     * connectingP2pScreenBridge. A null error becomes p2p_screen_gateway_connect_failed.
     */
    private JSONObject buildScreenBridgeFailedPayload(String requestId, String error, String message) {
        JSONObject failed = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("stage", "connectingP2pScreenBridge");
            failed.put("type", "screenControlStart");
            failed.put("requestId", requestId);
            failed.put("ok", false);
            failed.put("error", error == null ? "p2p_screen_gateway_connect_failed" : error);
            failed.put("message", message == null ? "" : message);
            failed.put("data", data);
        } catch (Exception ignored) {
        }
        return failed;
    }

    /**
     * Error reply to the main process. Null fields become "" so the JSON keeps a fixed shape.
     */
    private void sendError(String requestId, String sourceType, String message) {
        try {
            final JSONObject error = new JSONObject();
            error.put("type", "cursorGatewayError");
            error.put("requestId", requestId == null ? "" : requestId);
            error.put("sourceType", sourceType == null ? "" : sourceType);
            error.put("message", message == null ? "" : message);
            forwardToScrcpy(error);
        } catch (Exception ignored) {}
    }

    /**
     * Refreshes first, so the main process gets live native values tagged with the control
     * message's requestId.
     */
    private void sendStatus(String requestId) {
        refreshNativeStatus();
        forwardToScrcpy(status.toJson(requestId));
    }

    private void forwardToScrcpy(JSONObject response) {
        wsClient.send(response.toString());
    }

    private void sendJsonResponseToRemote(PendingRemoteCommand pending, String requestId, JSONObject response) {
        // Restores the remote session's own requestId before sending. Relay sessions use the
        // tunnel manager and others a native P2P frame; failures are only logged.
        try {
            response.put("requestId", pending.requestId);
        } catch (Exception ignored) {
        }
        if ("cloudflare_relay".equals(pending.transport)) {
            if (!tunnelRelayManager.sendJsonResponse(pending.sessionId, response)) {
                Logger.warn("Scrcpy/Gateway 发送 relay 远程回包失败 requestId=" + requestId);
            } else {
                Logger.debug("Scrcpy/Gateway 已发送 relay 远程回包 requestId="
                        + requestId + " sessionId=" + pending.sessionId);
            }
            return;
        }
        int code = ScrcpyGatewayNative.sendP2pFrame(pending.sessionId, response.toString());
        if (code != 0) {
            Logger.warn("Scrcpy/Gateway 发送 P2P 远程回包失败 requestId=" + requestId + " code=" + code);
        } else {
            Logger.debug("Scrcpy/Gateway 已发送 P2P 远程回包 requestId=" + requestId
                    + " sessionId=" + pending.sessionId);
        }
    }

    private boolean sendNativeRawBinaryFrame(String sessionId, String streamKind, byte[] payload) {
        // Native returns 0 on success. Any other code reports failure to the bridge or caller.
        return ScrcpyGatewayNative.sendP2pBinaryFrame(sessionId, streamKind, payload) == 0;
    }

    private void refreshNativeStatus() {
        // Credential fields are refreshed only while configured, so they keep their last values
        // after the config disappears. Fields missing from native's status keep their current
        // values, and an unparsable status leaves them all unchanged.
        status.nativeAvailable = ScrcpyGatewayNative.isAvailable();
        status.configured = configStore.hasConfig();
        if (status.configured) {
            status.credentialVersion = configStore.readCredentialVersion();
            status.mqttConfigFingerprint = configStore.readMqttConfigFingerprint();
        }
        try {
            final JSONObject nativeStatus = new JSONObject(ScrcpyGatewayNative.status());
            status.running = nativeStatus.optBoolean("running", status.running);
            status.lastState = nativeStatus.optString("state", status.lastState);
            status.lastError = nativeStatus.optString("lastError", status.lastError);
        } catch (Exception ignored) {}
        status.updatedAtMs = System.currentTimeMillis();
    }

    private boolean isRemoteBroadcastType(String type) {
        // 只有输入法事件需要广播到活跃远程会话。
        return "imeStart".equals(type) || "imeData".equals(type) || "imeEnd".equals(type);
    }

    private boolean rejectRemoteFileCancelIfNotOwner(JSONObject command, String sessionId, String transport) {
        // Handles remoteFileCancel only. It maps the remote target id to the gateway id of a
        // pending command from the same session and transport, and returns false so the rewritten
        // cancel is forwarded. Otherwise it sends a rejection over the session's transport and
        // returns true. NOT_OWNER arises only when the target id is a gateway key owned by another
        // session; other misses give TARGET_NOT_FOUND.
        if (command == null || !"remoteFileCancel".equals(command.optString("type", ""))) {
            return false;
        }
        String targetRequestId = command.optString("targetRequestId", "");
        PendingRemoteCommand target = pendingRemoteCommands.get(targetRequestId);
        if (transport == null || transport.isEmpty()) {
            transport = "p2p";
        }
        // 把远程 requestId 换成 Gateway requestId；只允许取消本会话、同通道发起的请求。
        String gatewayRequestId = null;
        for (Map.Entry<String, PendingRemoteCommand> entry : pendingRemoteCommands.entrySet()) {
            PendingRemoteCommand pending = entry.getValue();
            if (pending.sessionId.equals(sessionId) && pending.requestId.equals(targetRequestId)
                    && pending.transport.equals(transport)) {
                target = pending;
                gatewayRequestId = entry.getKey();
                break;
            }
        }
        if (target != null && target.sessionId.equals(sessionId) && target.transport.equals(transport)) {
            try {
                command.put("targetRequestId", gatewayRequestId);
                return false;
            } catch (Exception e) {
                return true;
            }
        }
        JSONObject rejected = new JSONObject();
        try {
            rejected.put("type", "remoteFileCancel");
            rejected.put("requestId", command.optString("requestId", ""));
            rejected.put("ok", false);
            rejected.put("errorCode", target == null ? "TARGET_NOT_FOUND" : "NOT_OWNER");
            rejected.put("error", target == null ? "目标分片不存在或已结束" : "不能取消其他会话的分片");
        } catch (Exception ignored) {
        }
        if ("cloudflare_relay".equals(transport)) {
            tunnelRelayManager.sendJsonResponse(sessionId, rejected);
        } else {
            ScrcpyGatewayNative.sendP2pFrame(sessionId, rejected.toString());
        }
        Logger.warn("Scrcpy/Gateway 拒绝跨会话取消 targetRequestId=" + targetRequestId
                + " sessionId=" + sessionId + " transport=" + transport);
        return true;
    }

    private boolean rejectSharedCommand(JSONObject command, String sessionId) {
        // Returns true when the command was consumed. A shared session's preparation becomes a
        // read-only negotiation, and commands RemoteSharedCommandPolicy does not allow are dropped
        // with a warning.
        if (sharedSessions.containsKey(sessionId) && RemoteScrcpyCompatibility.isPreparation(command)) {
            prepareSharedScrcpy(command, sessionId, command.optString("_remoteTransport", "p2p"));
            return true;
        }
        if (sharedSessions.containsKey(sessionId) && !RemoteSharedCommandPolicy.allows(command)) {
            Logger.warn("Scrcpy/Gateway 共享远程拒绝本地管理命令 sessionId=" + sessionId
                    + " type=" + command.optString("type"));
            return true;
        }
        return false;
    }

    private void maybeUpdateScreenControlRtt(JSONObject command, String sessionId) {
        // A screenControlHeartbeat with a positive controlRttMs updates the session's bridge and
        // reports the RTT to the main process. Other commands return without effect.
        if (command == null) return;
        if (!"screenControlHeartbeat".equals(command.optString("type", ""))) return;
        int controlRttMs = command.optInt("controlRttMs", -1);
        if (controlRttMs <= 0) return;
        ScrcpyScreenP2pBridge bridge = screenBridges.get(sessionId);
        if (bridge != null) {
            bridge.updateControlRttMs(controlRttMs);
        }
        try {
            JSONObject rtt = new JSONObject();
            rtt.put("type", "gatewayWorkerControlRtt");
            rtt.put("generation", workerGeneration);
            rtt.put("controlRttMs", controlRttMs);
            rtt.put("screenSessionId", command.optString("sessionId", ""));
            rtt.put("remoteSessionId", sessionId);
            wsClient.send(rtt.toString());
        } catch (Exception ignored) {
        }
    }

    private void rememberRemoteCommand(
            JSONObject command, String sessionId, String requestId) {
        if (sessionId == null) sessionId = "";
        maybeUpdateScreenControlRtt(command, sessionId);
        // The remote id is the command's own requestId, else _remoteRequestId, else the caller's
        // value. Each falls back to the next only when absent.
        final String remoteRequestId = command.optString("requestId", command.optString(
                "_remoteRequestId", requestId == null ? "" : requestId));
        final String knownTransport = remoteTransports.get(sessionId);
        // Unknown sessions default to p2p, and the choice is stored, so later broadcasts use the
        // same path.
        final String transport = knownTransport == null ? "p2p" : knownTransport;
        remoteTransports.put(sessionId, transport);
        try {
            command.put("_gatewayRemoteSession", sessionId);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        try {
            scrcpyCompatibility.adaptCommand(sessionId, command);
        } catch (Exception e) {
            throw new IllegalArgumentException("屏幕兼容参数转换失败 sessionId=" + sessionId, e);
        }
        rememberActiveRemoteRoute(sessionId, transport);
        // Without a session or remote id nothing is registered and the command keeps its original
        // requestId. Its reply can then only arrive as a broadcast.
        if (sessionId.isEmpty() || remoteRequestId.isEmpty()) {
            return;
        }
        // Binary-response commands also overwrite the single-slot route, keyed by the remote id,
        // for replies that lack an id.
        if (isBinaryResponseCommand(command.optString("type", ""))) {
            rememberBinaryResponseRoute(sessionId, remoteRequestId, command.optString("type", ""), transport);
        }
        String commandType = command.optString("type", "");
        JSONObject data = command.optJSONObject("data");
        String ociName = data == null ? "" : data.optString("name", "");
        String ociTag = data == null ? "" : data.optString("tag", "");
        // OCI installs may run for a while and keep their route 360 s; every other command 60 s.
        long ttlMs = "ociInstallApk".equals(commandType)
            ? 360_000L
            : 60_000L;
        cleanupExpiredPendingRemoteCommands();
        String gatewayRequestId = "gateway-" + UUID.randomUUID();
        try {
            command.put("requestId", gatewayRequestId);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        pendingRemoteCommands.put(
            gatewayRequestId,
            new PendingRemoteCommand(
                sessionId,
                remoteRequestId,
                commandType,
                command.optString("module", ""),
                transport,
                System.currentTimeMillis() + ttlMs,
                ociName,
                ociTag,
                RemoteScrcpyCompatibility.requestedVersion(command)
            )
        );
        // The internal routing markers are removed before the command is forwarded to scrcpy.
        command.remove("_remoteSessionId");
        command.remove("_remoteRequestId");
        command.remove("_remoteTransport");
        Logger.debug("Scrcpy/Gateway 已登记远程回包 requestId=" + remoteRequestId
            + " type=" + command.optString("type", "")
            + " sessionId=" + sessionId
            + " transport=" + transport);
    }

    private boolean shouldCompletePendingRemoteCommand(JSONObject response) {
        // Progress and confirm replies are intermediate; any other reply type, including an empty
        // one, closes the pending command.
        String type = response == null ? "" : response.optString("type", "");
        return !"ociInstallApkProgress".equals(type)
            && !"ociInstallApkConfirm".equals(type);
    }

    private boolean shouldDelayScreenStartReply(JSONObject response) {
        // True only for an ok screenControlStart with a data object. Failed starts are sent at
        // once.
        if (response == null) return false;
        final String type = response.optString("type", "");
        if (!"screenControlStart".equals(type)) return false;
        final boolean ok = response.optBoolean("ok", false);
        if (!ok) return false;
        final JSONObject data = response.optJSONObject("data");
        return data != null;
    }

    private void routeScrcpyBroadcastToRemote(JSONObject response) {
        // screenControlStateChanged goes to the one session named in _gatewayRemoteSession; a
        // "stopped:" reason first destroys that session's bridge if it serves the same screen
        // session. IME broadcasts go to every session whose deadline has not passed. Other types
        // are dropped.
        String type = response.optString("type", "");
        if ("screenControlStateChanged".equals(type)) {
            String sessionId = response.optString("_gatewayRemoteSession", "");
            if (sessionId.isEmpty()) return;
            response.remove("_gatewayRemoteSession");
            if (response.optString("reason").startsWith("stopped:")) {
                ScrcpyScreenP2pBridge bridge = screenBridges.get(sessionId);
                if (bridge != null && bridge.screenSessionId().equals(response.optString("sessionId"))
                        && screenBridges.remove(sessionId, bridge)) {
                    bridge.destroy();
                }
            }
            if ("cloudflare_relay".equals(remoteTransports.get(sessionId))) {
                tunnelRelayManager.sendJsonResponse(sessionId, response);
            } else {
                ScrcpyGatewayNative.sendP2pFrame(sessionId, response.toString());
            }
            return;
        }
        if (!isRemoteBroadcastType(type)) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : remoteBroadcastDeadlines.entrySet()) {
            String sessionId = entry.getKey();
            if (entry.getValue() < now) {
                // ConcurrentHashMap allows removal during iteration. The two-argument remove keeps
                // a deadline refreshed meanwhile.
                remoteBroadcastDeadlines.remove(sessionId, entry.getValue());
                continue;
            }
            if ("cloudflare_relay".equals(remoteTransports.get(sessionId))) {
                tunnelRelayManager.sendJsonResponse(sessionId, response);
            } else {
                ScrcpyGatewayNative.sendP2pFrame(sessionId, response.toString());
            }
        }
    }

    private void rememberActiveRemoteRoute(String sessionId, String transport) {
        // Each remembered command gives its session another 30 s of broadcasts.
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }
        remoteBroadcastDeadlines.put(sessionId, System.currentTimeMillis() + REMOTE_BROADCAST_ROUTE_TTL_MS);
    }

    private void rememberBinaryResponseRoute(String sessionId, String requestId, String type, String transport) {
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }
        // An empty remote id gets a synthetic binary-<ms> id.
        String routeRequestId = requestId == null ? "" : requestId;
        if (routeRequestId.isEmpty()) {
            routeRequestId = "binary-" + System.currentTimeMillis();
        }
        activeBinaryResponseRoute = new PendingRemoteCommand(
                sessionId,
                routeRequestId,
                type,
                "",
                transport,
                System.currentTimeMillis() + BINARY_RESPONSE_ROUTE_TTL_MS,
                "",
                "",
                ""
        );
        Logger.debug("Scrcpy/Gateway 已登记 binary 回包路由 requestId=" + routeRequestId
                + " type=" + type + " sessionId=" + sessionId);
    }

    /**
     * Commands whose replies come back as binary frames and may lack a requestId.
     */
    private boolean isBinaryResponseCommand(String type) {
        return "appIconsBin".equals(type)
            || "fileThumbnails".equals(type)
            || "remoteFileChunk".equals(type);
    }

    /**
     * Daemon thread, so the expiry executor does not keep the process alive.
     */
    private static Thread createExpiryThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "GatewayDeviceExpiry");
        thread.setDaemon(true);
        return thread;
    }

    private synchronized void updateDeviceAccess(JSONObject deviceAccess) throws IOException, JSONException {
        // The lease must match the active, positive credential version: with active 4, an access
        // of version 3 throws. The lease is written into the recovery store, which must already
        // exist. A non-permanent lease then gets an expiry check scheduled, replacing any earlier
        // one.
        long activeVersion = configStore.readCredentialVersion();
        if (deviceAccess.optLong("credentialVersion", 0L) != activeVersion
                || activeVersion <= 0L) {
            throw new IllegalStateException("设备权益配置版本已变化");
        }
        JSONObject recovery = RemoteGatewayRecoveryStore.read();
        if (recovery == null) throw new IllegalStateException("缺少设备恢复配置");
        recovery.put("deviceAccess", deviceAccess);
        RemoteGatewayRecoveryStore.save(recovery);
        // The deadline is anchored to elapsedRealtime, so wall-clock changes do not move it.
        deviceLease = new GatewayDeviceAccessLease(deviceAccess, SystemClock.elapsedRealtime());
        if (expiryTask != null) expiryTask.cancel(false);
        if (!deviceLease.isPermanent()) scheduleDeviceExpiry(deviceLease);
    }

    private synchronized void scheduleDeviceExpiry(final GatewayDeviceAccessLease lease) {
        // Sleeps no more than 1 s between checks, so a lease with 2.5 s left is checked after 1 s,
        // 1 s and 0.5 s. Each check reschedules itself until the lease has expired, then calls
        // expireDeviceAccess outside the lock.
        if (destroyed || deviceLease != lease) {
            return;
        }
        // 最多每秒检查一次租约是否到期。
        long delay = Math.max(0L, lease.deadlineElapsedMs - SystemClock.elapsedRealtime());
        delay = Math.min(delay, 1000L);
        expiryTask = expiryExecutor.schedule(() -> {
            synchronized (ScrcpyGatewayRuntime.this) {
                if (destroyed || deviceLease != lease) return;
                if (!lease.expired(SystemClock.elapsedRealtime())) {
                    scheduleDeviceExpiry(lease);
                    return;
                }
            }
            expireDeviceAccess(lease);
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void expireDeviceAccess(GatewayDeviceAccessLease expired) {
        // Re-checks an expired lease with the server before disabling. The recovery data is read
        // under the lock and the query runs outside it. Back under the lock, the lease must still
        // be current and the credential version unchanged. A fresh lease of the same version that
        // is unexpired and not initializing is installed; otherwise access is disabled.
        JSONObject freshAccess = null;
        try {
            JSONObject current;
            synchronized (this) {
                if (destroyed || deviceLease != expired) return;
                current = RemoteGatewayRecoveryStore.read();
            }
            // 查询在锁外进行。
            freshAccess = RemoteGatewayAutoRecovery.queryDeviceAccess(current);
        } catch (Exception queryFailed) {
            Logger.warn("Scrcpy/Gateway 到期最终核对失败: " + queryFailed.getClass().getSimpleName());
        }
        synchronized (this) {
            if (destroyed || deviceLease != expired
                    || configStore.readCredentialVersion() != expired.credentialVersion) return;
            try {
                if (freshAccess != null) {
                    GatewayDeviceAccessLease fresh = new GatewayDeviceAccessLease(
                            freshAccess, SystemClock.elapsedRealtime());
                    if (fresh.credentialVersion == expired.credentialVersion
                            && !fresh.expired(SystemClock.elapsedRealtime())
                            && !"initializing".equals(fresh.mode)) {
                        updateDeviceAccess(freshAccess);
                        return;
                    }
                }
                // 未取得有效的新租约时停用本机。
                disableRemoteAccess("initializing".equals(expired.mode)
                        ? "initialization_expired" : "trial_expired");
            } catch (Exception cleanupFailed) {
                Logger.error("Scrcpy/Gateway 到期停连未全部完成", cleanupFailed);
                // A disable that threw is retried on the expiry executor.
                retryExpiredCleanup(expired, 1);
            }
        }
    }

    private void retryExpiredCleanup(final GatewayDeviceAccessLease expired, final int attempt) {
        // Retries after 2, 4 and 8 s (1 << attempt) for attempts 1 to 3. It stops if the desired
        // state was turned on again or the lease changed.
        if (destroyed || attempt > 3) return;
        expiryExecutor.schedule(() -> {
            synchronized (ScrcpyGatewayRuntime.this) {
                if (destroyed || status.desiredEnabled || deviceLease != expired) return;
                try {
                    disableRemoteAccess("initializing".equals(expired.mode)
                            ? "initialization_expired" : "trial_expired");
                } catch (Exception retryFailed) {
                    Logger.error("Scrcpy/Gateway 到期清理重试失败 attempt=" + attempt,
                            retryFailed);
                    retryExpiredCleanup(expired, attempt + 1);
                }
            }
        }, 1L << attempt, TimeUnit.SECONDS);
    }

    private void verifyStoppedConnection(GatewayDeviceAccessLease expired, int attempt) {
        // Polls native 1 s after each call for attempts 0 to 9, about ten checks, confirming the
        // MQTT threads have stopped. Zero active threads or an unavailable native marks the
        // connection released. A status without the field cannot be confirmed and polling stops.
        // It also stops when the lease changes or access is re-enabled.
        expiryExecutor.schedule(() -> {
            synchronized (ScrcpyGatewayRuntime.this) {
                if (destroyed || status.desiredEnabled || deviceLease != expired) return;
                try {
                    JSONObject nativeStatus = new JSONObject(ScrcpyGatewayNative.status());
                    if (!ScrcpyGatewayNative.isAvailable()
                            || nativeStatus.optInt("activeMqttThreads", -1) == 0) {
                        status.mqttConnectionReleased = true;
                        Logger.info("Scrcpy/Gateway MQTT 运行线程和连接已释放");
                    } else if (!nativeStatus.has("activeMqttThreads")) {
                        Logger.warn("Scrcpy/Gateway 旧运行包已请求停止，本地无法确认 TCP 释放，依赖服务端补偿");
                    } else if (attempt < 9) {
                        verifyStoppedConnection(expired, attempt + 1);
                    } else {
                        Logger.warn("Scrcpy/Gateway MQTT 释放确认超时，等待服务端补偿");
                    }
                } catch (Exception verifyFailed) {
                    Logger.error("Scrcpy/Gateway MQTT 释放确认失败", verifyFailed);
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    private synchronized void handleConfigure(JSONObject message, String requestId) throws IOException,
            NoSuchAlgorithmException, JSONException {
        if (message.optBoolean("autoRecovery", false)
                && GatewayAccessStateStore.read() == GatewayAccessStateStore.DesiredState.DISABLED) {
            throw new IllegalStateException("用户已关闭外网访问，忽略过期自动恢复配置");
        }
        JSONObject existingRecovery = RemoteGatewayRecoveryStore.read();
        JSONObject requested = message.optJSONObject("recovery");
        // Shared access applies when either the stored or the requested recovery is shared.
        boolean sharedAccess = existingRecovery != null
                && existingRecovery.optBoolean("sharedAccess", false)
                || requested != null && requested.optBoolean("sharedAccess", false);
        if (sharedAccess) {
            long currentVersion = configStore.readCredentialVersion();
            long requestedVersion = message.optLong("credentialVersion", 0L);
            // A missing or older credential version is stale: with current 5, requested 4 or 0
            // throws, while 5 and 6 pass.
            if (requestedVersion <= 0L || requestedVersion < currentVersion) {
                throw new IllegalStateException("REMOTE_SHARED_CONFIG_STALE");
            }
            // Outside auto-recovery a shared config must already be marked validated.
            if (!message.optBoolean("autoRecovery", false)
                    && !message.optBoolean("sharedValidated", false)) {
                throw new IllegalStateException("REMOTE_SHARED_CONFIG_INVALID");
            }
            // Replaying the same version needs a matching MQTT config. While already running only
            // the status is sent, so the connection is not restarted.
            if (requestedVersion == currentVersion && configStore.hasConfig()) {
                if (!configStore.matchesSharedMqtt(message)) {
                    throw new IllegalStateException("REMOTE_SHARED_CONFIG_INVALID");
                }
                // 同一配置重放且已在运行时只补发状态。
                if (status.running) {
                    sendStatus(requestId);
                    return;
                }
            } else if (existingRecovery != null && existingRecovery.optBoolean("sharedAccess", false)
                    && !message.optBoolean("autoRecovery", false)) {
                // 已有共享配置时，只接受处于初始化中的新配置。
                JSONObject requestedAccess = message.optJSONObject("recovery") == null ? null
                        : message.optJSONObject("recovery").optJSONObject("deviceAccess");
                // A newer version over an active shared config is accepted only when its device
                // access is still initializing.
                if (requestedAccess == null || !"initializing".equals(requestedAccess.optString("accessMode"))) {
                    throw new IllegalStateException("REMOTE_SHARED_CONFIG_ACTIVE");
                }
            }
        }
        File config = configStore.saveFromControlMessage(message);
        status.configured = true;
        status.tvDeviceId = configStore.readTvDeviceId();
        status.runtimeInstanceId = configStore.readRuntimeInstanceId();
        status.credentialVersion = configStore.readCredentialVersion();
        status.mqttConfigFingerprint = configStore.readMqttConfigFingerprint();
        Logger.info("Scrcpy/Gateway Gateway 配置完成: " + config.getAbsolutePath());
        saveRecoveryIfPresent(message);
        JSONObject recovery = message.optJSONObject("recovery");
        if (recovery != null && recovery.optJSONObject("deviceAccess") != null) {
            updateDeviceAccess(recovery.getJSONObject("deviceAccess"));
        } else {
            // A config without device access drops any lease and its expiry check.
            deviceLease = null;
            if (expiryTask != null) expiryTask.cancel(false);
        }
        // 持久化成功才启动。
        if (!GatewayAccessStateStore.write(true, "cursorGatewayConfigure")) {
            throw new IllegalStateException("外网开启状态未能持久化，请重试");
        }
        resetDisableCleanupStatus();
        cancelPendingRestart();
        startNative();
        sendStatus(requestId);
    }

    private void saveRecoveryIfPresent(JSONObject message) {
        // Copies the recovery block and fills missing fields from the message. tvDeviceId also
        // seeds an empty gatewayId, and deviceName, the remote server base URL and tls are added
        // when absent. Any failure throws, which aborts configuration.
        JSONObject recovery = message.optJSONObject("recovery");
        if (recovery == null) {
            return;
        }
        try {
            JSONObject stored = new JSONObject(recovery.toString());
            String tvDeviceId = stored.optString("tvDeviceId", "").trim();
            if (tvDeviceId.isEmpty()) {
                tvDeviceId = message.optString("tvDeviceId", "").trim();
                stored.put("tvDeviceId", tvDeviceId);
            }
            if (stored.optString("gatewayId", "").trim().isEmpty()) {
                stored.put("gatewayId", tvDeviceId);
            }
            if (stored.optString("deviceName", "").trim().isEmpty()) {
                stored.put("deviceName", message.optString("deviceName", ""));
            }
            JSONObject remoteServer = message.optJSONObject("remoteServer");
            if (remoteServer != null && stored.optString("remoteServerBaseUrl", "").trim().isEmpty()) {
                stored.put("remoteServerBaseUrl", remoteServer.optString("baseUrl", ""));
            }
            JSONObject tls = message.optJSONObject("tls");
            if (tls != null && stored.optJSONObject("tls") == null) {
                stored.put("tls", tls);
            }
            RemoteGatewayRecoveryStore.save(stored);
            Logger.info("Scrcpy/Gateway recovery 凭证已落盘 tvDeviceId=" + tvDeviceId);
        } catch (Exception e) {
            throw new IllegalStateException("recovery 凭证保存失败", e);
        }
    }

    private boolean isFileBinaryResponse(byte[] payload) {
        // Legacy frames (first byte 0x01) of the listed message types travel on the native "file"
        // stream; all others are sent as base64 JSON.
        if (payload == null || payload.length < 2) return false;
        if ((payload[0] & 0xFF) != 0x01) return false;
        int msgType = payload[1] & 0xFF;
        return msgType == 0x01 || msgType == 0x02 || msgType == 0x12 || msgType == 0x13 || msgType == 0x30;
    }

    private String findPendingRequestIdForResponse(JSONObject response) {
        // Maps an id-less reply to the gateway key of the single pending command that fits its
        // type, or "" when none or several fit.
        String type = response.optString("type", "");
        if (type == null || type.isEmpty()) return "";
        PendingRemoteCommand match = findPendingCommandForResponse(type, response);
        if (match == null) return "";
        String requestId = "";
        // 按 pending 反查其 Gateway requestId。
        for (Map.Entry<String, PendingRemoteCommand> entry : pendingRemoteCommands.entrySet()) {
            if (entry.getValue() == match) {
                requestId = entry.getKey();
                break;
            }
        }
        Logger.debug("Scrcpy/Gateway scrcpy 回包未携带 requestId，按 type 补齐: type=" + type
                + " requestId=" + match.requestId
                + " module=" + response.optString("module", ""));
        return requestId;
    }

    private boolean isOciInstallResponse(String type) {
        return "ociInstallApkProgress".equals(type)
            || "ociInstallApkConfirm".equals(type)
            || "ociInstallApkResult".equals(type);
    }

    private String commandTypeForResponse(String responseType) {
        // OCI install progress, confirm and result replies all belong to the pending ociInstallApk
        // command.
        return isOciInstallResponse(responseType) ? "ociInstallApk" : responseType;
    }

    private PendingRemoteCommand findPendingCommandForResponse(String type, JSONObject response) {
        // deviceInfo replies must also match a non-empty requested module, and OCI replies the
        // requested name/tag. A second candidate makes the whole lookup return null instead of
        // guessing.
        if (type == null || type.isEmpty()) return null;
        String pendingType = commandTypeForResponse(type);
        cleanupExpiredPendingRemoteCommands();
        PendingRemoteCommand match = null;
        for (Map.Entry<String, PendingRemoteCommand> entry : pendingRemoteCommands.entrySet()) {
            PendingRemoteCommand pending = entry.getValue();
            if (!pendingType.equals(pending.commandType)) continue;
            if ("deviceInfo".equals(type)) {
                String responseModule = response.optString("module", "");
                if (!pending.module.isEmpty() && !pending.module.equals(responseModule)) continue;
            }
            // OCI 安装回包需与请求的 name/tag 相符。
            if (isOciInstallResponse(type) && !matchesOciInstallTarget(pending, response)) continue;
            // 同类型存在多个候选时无法确定归属，不做关联。
            if (match != null) return null;
            match = pending;
        }
        return match;
    }

    private boolean matchesOciInstallTarget(PendingRemoteCommand pending, JSONObject response) {
        // An empty name or tag on either side counts as a match. A reply without data always
        // matches.
        if (pending == null || response == null) return false;
        JSONObject data = response.optJSONObject("data");
        if (data == null) return true;
        String responseName = data.optString("name", "");
        String responseTag = data.optString("tag", "");
        if (!pending.ociName.isEmpty() && !responseName.isEmpty() && !pending.ociName.equals(responseName)) return false;
        if (!pending.ociTag.isEmpty() && !responseTag.isEmpty() && !pending.ociTag.equals(responseTag)) return false;
        return true;
    }

    /**
     * States that schedule a backoff restart. "mqtt_auth_failed" is not one, so bad credentials do
     * not cause restart loops.
     */
    private boolean isRecoverableMqttState(String state) {
        return "mqtt_error".equals(state)
            || "mqtt_disconnected".equals(state)
            || "error".equals(state);
    }

    /**
     * Clears the flags disableRemoteAccess reported, ready for a new enabled period.
     */
    private void resetDisableCleanupStatus() {
        status.desiredEnabled = true;
        status.gatewayStopped = false;
        status.mqttConnectionReleased = false;
        status.configCleared = false;
        status.recoveryCleared = false;
    }

    private void handleGatewayStateChanged(String state) {
        // "online" resets the backoff count and cancels any pending restart; recoverable states
        // schedule one. Any other state changes nothing.
        if ("online".equals(state)) {
            restartAttempts = 0;
            cancelPendingRestart();
            return;
        }
        if (isRecoverableMqttState(state)) {
            scheduleRestart(state);
        }
    }

    private void scheduleRestart(String reason) {
        // Restarts only while configured, with the desired state ENABLED and none already queued.
        if (destroyed || !configStore.hasConfig()) {
            return;
        }
        if (GatewayAccessStateStore.read() != GatewayAccessStateStore.DesiredState.ENABLED) {
            return;
        }
        if (restartScheduled) {
            Logger.debug("Scrcpy/Gateway Gateway 自愈重启已安排，忽略重复异常: reason="
                    + reason + ", attempt=" + restartAttempts);
            return;
        }
        // 指数退避，封顶 RESTART_MAX_DELAY_MS。
        restartAttempts = Math.min(restartAttempts + 1, 8);
        long delay = Math.min(
                RESTART_BASE_DELAY_MS << Math.min(restartAttempts - 1, 5),
                RESTART_MAX_DELAY_MS
        );
        restartScheduled = true;
        mainHandler.removeCallbacks(restartRunnable);
        mainHandler.postDelayed(restartRunnable, delay);
        Logger.warn("Scrcpy/Gateway Gateway MQTT 异常，已安排自愈重启: reason=" + reason
                + ", attempt=" + restartAttempts + ", delayMs=" + delay
                + ", error=" + status.lastError);
    }

    private void cancelPendingRestart() {
        restartScheduled = false;
        mainHandler.removeCallbacks(restartRunnable);
    }

    private final Runnable restartRunnable = new Runnable() {
        // Re-checks config and desired state at run time, because either may have changed during
        // the delay. It then stops and restarts native.
        @Override
        public void run() {
            restartScheduled = false;
            if (destroyed || !configStore.hasConfig()) return;
            if (GatewayAccessStateStore.read() != GatewayAccessStateStore.DesiredState.ENABLED) return;
            Logger.warn("Scrcpy/Gateway Gateway MQTT 异常自愈重启: attempt=" + restartAttempts);
            ScrcpyGatewayNative.stop();
            startNative();
        }
    };

    private void startGatewayWatchdog() {
        // Guarded by watchdogStarted, so repeated start() calls never stack watchdog loops.
        if (watchdogStarted) return;
        watchdogStarted = true;
        mainHandler.removeCallbacks(watchdogRunnable);
        mainHandler.postDelayed(watchdogRunnable, WATCHDOG_INITIAL_DELAY_MS);
    }

    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            runGatewayWatchdog();
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    private void runGatewayWatchdog() {
        // Every 30 s, when access should be on, it confirms native is running and online. It skips
        // auth failures and unconfigured states, which the main process resolves. A recoverable
        // state or a non-running gateway gets a backoff restart; a running gateway in another
        // state is only logged.
        final GatewayAccessStateStore.DesiredState desiredState = GatewayAccessStateStore.read();
        if (desiredState != GatewayAccessStateStore.DesiredState.ENABLED) {
            cancelPendingRestart();
            return;
        }
        refreshNativeStatus();
        if (status.running && "online".equals(status.lastState)) {
            return;
        }
        final String state = status.lastState == null ? "" : status.lastState;
        if ("mqtt_auth_failed".equals(state)) {
            cancelPendingRestart();
            Logger.info("Scrcpy/Gateway MQTT 凭据已失效，等待主进程触发权限恢复检查");
            return;
        }
        if (!configStore.hasConfig()) {
            Logger.warn("Scrcpy/Gateway Gateway 看门狗发现未配置，等待主进程自动恢复");
            return;
        }
        Logger.warn("Scrcpy/Gateway Gateway 看门狗发现未在线，触发自愈: state="
                + state + ", running=" + status.running + ", error=" + status.lastError);
        if (isRecoverableMqttState(state) || !status.running) {
            scheduleRestart("gateway_watchdog_" + state);
        }
    }

    private synchronized void startNative() {
        // Only an explicit DISABLED blocks here; any other stored state allows a start. A shared
        // device without a valid lease stops with device_access_verification_required.
        if (GatewayAccessStateStore.read() == GatewayAccessStateStore.DesiredState.DISABLED) return;
        if (!canStartDeviceAccess()) {
            updateState(false, "stopped", "device_access_verification_required");
            return;
        }
        status.nativeAvailable = ScrcpyGatewayNative.isAvailable();
        status.configured = configStore.hasConfig();
        if (!status.nativeAvailable) {
            // Outside the worker process it asks the runtime manager to prepare the missing native
            // runtime, and the state shows "native_runtime_preparing" meanwhile.
            if (!Boolean.getBoolean("valvivik.gateway.worker")) {
                RemoteRuntimeManager.instance.startPrepare("gateway_native_unavailable", false);
            }
            updateState(false, "native_runtime_preparing", resolveNativeUnavailableError());
            return;
        }
        if (!status.configured) {
            updateState(false, "not_configured", "");
            return;
        }
        // Native learns the main-process connection state before it starts.
        syncScrcpyConnectionState();
        int code = ScrcpyGatewayNative.start(configStore.configFile().getAbsolutePath(), this);
        if (code == 0) {
            updateState(true, "starting", "");
        } else {
            updateState(false, "start_failed", "nativeStart 返回 " + code);
        }
    }

    private boolean canStartDeviceAccess() {
        // Non-shared devices can always start. A shared device needs an unexpired lease, or else a
        // stored permanent access whose version equals the current credential version, which then
        // becomes the lease.
        if (!RemoteGatewayRecoveryStore.isSharedAccess()) return true;
        if (deviceLease != null) {
            return !deviceLease.expired(SystemClock.elapsedRealtime());
        }
        try {
            JSONObject recovery = RemoteGatewayRecoveryStore.read();
            JSONObject access = recovery == null ? null : recovery.optJSONObject("deviceAccess");
            // 没有本地租约时，只有与当前凭证版本一致的永久权益才允许启动。
            if (access == null || !"permanent".equals(access.optString("accessMode"))
                    || access.optLong("credentialVersion")
                    != configStore.readCredentialVersion()) return false;
            deviceLease = new GatewayDeviceAccessLease(
                    access, SystemClock.elapsedRealtime());
            return true;
        } catch (Exception e) {
            Logger.error("Scrcpy/Gateway 读取设备权益失败", e);
            return false;
        }
    }

    private void updateState(boolean running, String state, String error) {
        // Every state update goes through the restart logic, so an "error" set here also schedules
        // a backoff restart.
        status.running = running;
        status.lastState = state == null ? "" : state;
        status.lastError = error == null ? "" : error;
        status.updatedAtMs = System.currentTimeMillis();
        handleGatewayStateChanged(status.lastState);
    }

    private void syncScrcpyConnectionState() {
        // Alive only while not destroyed and the WebSocket is connected. Native is updated on
        // every call, even when the value has not changed.
        boolean alive = !destroyed && wsClient.isConnected();
        if (status.scrcpyAlive != alive) {
            Logger.info("Scrcpy/Gateway 主进程连接就绪状态变化 connected="
                    + alive + " generation=" + workerGeneration);
        }
        status.scrcpyAlive = alive;
        ScrcpyGatewayNative.updateScrcpyAlive(alive);
    }

    private String resolveNativeUnavailableError() {
        // Prefers the runtime state file's message, then native's load error, and falls back to a
        // generic preparing text.
        String runtimeError = readRuntimeUnavailableMessage();
        if (runtimeError != null && !runtimeError.isEmpty()) {
            return runtimeError;
        }
        String loadError = ScrcpyGatewayNative.loadError();
        if (loadError != null && !loadError.isEmpty()) {
            return "外网访问运行时暂不可用，正在尝试自动准备: " + loadError;
        }
        return "外网访问运行时暂不可用，正在尝试自动准备";
    }

    private String readRuntimeUnavailableMessage() {
        // Reads at most 64 KB of the runtime state file. A tmpUnavailable state is ignored once
        // the tmp directory probes writable again. Preparing, downloading, installing,
        // restartRequired and backoff states return the file's message; anything else, or any read
        // or parse failure, returns "".
        File state = new File(RuntimePaths.get().getRemoteRuntimeRoot(), "state.json");
        if (!state.exists() || !state.isFile()) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(state)) {
            byte[] buffer = new byte[(int) Math.min(state.length(), 64 * 1024)];
            int read = input.read(buffer);
            if (read <= 0) {
                return "";
            }
            JSONObject json = new JSONObject(new String(buffer, 0, read, StandardCharsets.UTF_8));
            if ("tmpUnavailable".equals(json.optString("state"))) {
                if (RemoteRuntimeManager.probeTmpWritable()) {
                    Logger.info("Scrcpy/Gateway 忽略陈旧 tmpUnavailable：当前 /data/local/tmp/valvivik 已可写");
                    return "";
                }
                return json.optString("message", "");
            }
            String status = json.optString("state", "");
            if ("preparing".equals(status)
                || "downloading".equals(status)
                || "installing".equals(status)
                || "restartRequired".equals(status)
                || "backoff".equals(status)) {
                return json.optString("message", "");
            }
        } catch (Exception e) {
            Logger.debug("Scrcpy/Gateway 读取 runtime 不可用状态失败: " + e.getClass().getSimpleName());
        }
        return "";
    }

    private void prepareSharedScrcpy(JSONObject command, String sessionId, String transport) {
        // Registers the original command with the remote markers, which swaps in a gateway
        // requestId. It then sends scrcpy a plain screenControlInfo under that id, so the reply
        // routes back through handleScrcpyResponse to this session. Failures are only logged, and
        // the remote gets no reply.
        String requestId = command.optString("requestId", "");
        try {
            command.put("_remoteSessionId", sessionId);
            command.put("_remoteTransport", transport);
            rememberRemoteCommand(command, sessionId, requestId);
            final JSONObject info = new JSONObject();
            info.put("type", "screenControlInfo");
            info.put("requestId", command.optString("requestId"));
            info.put("_gatewayRemoteSession", sessionId);
            forwardToScrcpy(info);
            Logger.info("Scrcpy/Gateway 旧 App 屏幕准备转为只读协商 sessionId="
                    + sessionId + " requestId=" + requestId
                    + " version=" + command.optString("scrcpyVersion"));
        } catch (Exception e) {
            Logger.error("Scrcpy/Gateway 屏幕兼容协商失败 sessionId=" + sessionId
                    + " requestId=" + requestId, e);
        }
    }

}
