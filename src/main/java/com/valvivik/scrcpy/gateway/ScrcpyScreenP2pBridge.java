package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.util.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.GatewayUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

final class ScrcpyScreenP2pBridge {
    /**
     * Returns true when the frame was handed on; false is logged as a failed send by
     * sendP2pBinaryNow.
     */
    public interface OutputSink {
        boolean sendRawBinaryFrame(String remoteSessionId, String channelId, byte[] payload);
    }

    /**
     * start reports onStarted or onFailure with a code and message, but when the check under the
     * lock finds a newer start or stop, neither is called.
     */
    public interface Callback {
        void onStarted();

        void onFailure(String code, String message);
    }

    private static final String TAG = "Scrcpy/ScreenP2p";
    private static final String STREAM_KIND_SCREEN_CONTROL = "screenControl";
    /**
     * The only channel sendP2pBinary forwards; frames tagged with any other channel are logged and
     * dropped.
     */
    private static final byte CHANNEL_CONTROL = 2;
    private static final int CONNECT_TIMEOUT_SECONDS = 8;

    /**
     * Upper bound for the negotiated lane count; for example a request of 6 lanes is clamped to 4.
     */
    private static final int MAX_VIDEO_LANES = 4;

    /**
     * Single thread, so connection attempts from successive starts run one after another and the
     * caller of start never blocks on connectBlocking.
     */
    private final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor(new GatewayThreadFactory(1));

    /**
     * Each stop increments it; a start captures the value right after its own stop, and any later
     * increment marks that start's work as stale.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Set from the control JSON by every start, even a failing or destroyed one, and never cleared
     * by stop.
     */
    private volatile String screenSessionId = "";
    private volatile String videoTransport = "datagram";
    /**
     * These three are restored to 1, 1 and 1200 defaults at declaration; stop resets the first two
     * but leaves videoMaxFragmentPayload at its last negotiated value.
     */
    private int videoProtocolVersion = 1;
    private int videoLaneCount = 1;
    private int videoMaxFragmentPayload = 1200;
    private volatile boolean directServerVideo = false;
    /**
     * Ensures the directServerVideo RTT note is logged at most once per started session; stop
     * clears it.
     */
    private volatile boolean directRttPacingIgnoredLogged = false;

    public ScrcpyScreenP2pBridge(String screenSessionId) {
        this.screenSessionId = screenSessionId;
    }

    /**
     * Has no effect beyond that single log line: the RTT is not stored, and it is ignored unless
     * directServerVideo is on and the value is positive.
     */
    public void updateControlRttMs(int rttMs) {
        if (directServerVideo && rttMs > 0 && !directRttPacingIgnoredLogged) {
            directRttPacingIgnoredLogged = true;
            ProfileHelpers.appendAndLog(new StringBuilder("Scrcpy/ScreenP2p directServerVideo 模式忽略 bridge RTT pacing: rttMs=")
                    .append(rttMs).append(" videoTransport="), videoTransport);
        }
    }

    /**
     * Set only when a start's connection is still current under the lock; stop clears it and
     * closes the old client.
     */
    private volatile ScreenClient controlClient;
    /**
     * Read on the control thread for each outgoing frame; null after stop, so frames queued before
     * a stop are logged as failed sends.
     */
    private volatile OutputSink activeOutputSink;
    private volatile String sessionId;

    /**
     * Once set by destroy it stays true; start then still calls stop and records the session id
     * but schedules no work.
     */
    private volatile boolean destroyed;

    /**
     * Runs on the control thread; send failures, including a closed socket after stop, are logged
     * and swallowed so later queued frames still get their turn.
     */
    private void sendLocalControlFrame(ScreenClient client, byte[] payload) {
        try {
            client.send(payload);
        } catch (Exception exception) {
            Logger.warn("Scrcpy/ScreenP2p control 本地通道发送失败 sessionId=" + sessionId
                    + " payloadSize=" + payload.length + ": " + exception.getMessage());
        }
    }
    // A full control queue ends this screen channel instead of dropping frames silently.
    private final ThreadPoolExecutor controlExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(128),
            new GatewayThreadFactory(2),
            (runnable, executor) -> {
                Logger.warn("Scrcpy/ScreenP2p 控制队列已满，结束本路屏幕通道");
                // Also runs for any execute after destroy, since a ThreadPoolExecutor rejects
                // tasks once shut down; stop then only bumps the generation and resets fields
                // again.
                stop();
            }
    );

    /**
     * Returns the sessionId from the most recent start's control JSON, whether or not that start
     * succeeded.
     */
    public String screenSessionId() {
        return screenSessionId;
    }

    /**
     * control must be non-null; remoteSessionId becomes the session id on every outgoing frame and
     * outputSink receives them once the connection is installed.
     */
    public void start(String remoteSessionId,
               JSONObject control,
               OutputSink outputSink,
               Callback callback) {
        // Closes any previous control connection and bumps the generation, so the value captured
        // next belongs to this start alone.
        stop();
        final int currentGeneration = generation.get();
        this.screenSessionId = control.optString("sessionId", "");
        if (destroyed) {
            return;
        }
        lifecycleExecutor.execute(() -> {
            try {
                final JSONObject videoEndpoint = control.optJSONObject("videoEndpoint");
                final JSONObject controlEndpoint = control.optJSONObject("controlEndpoint");
                final String acceptedVideoSource = control.optString("acceptedVideoSource", "");
                // Accepted if either the acceptedVideoSource or the videoEndpoint mode names one
                // of the two sinks; for example acceptedVideoSource "" with videoEndpoint
                // {"mode":"scrcpyCloudflareRelaySink"} is accepted.
                final boolean directServerAccepted =
                        "scrcpyRustP2pMsvd2Sink".equals(acceptedVideoSource)
                                || "scrcpyCloudflareRelaySink".equals(acceptedVideoSource)
                                || (videoEndpoint != null
                                && ("scrcpyRustP2pMsvd2Sink".equals(videoEndpoint.optString("mode", ""))
                                || "scrcpyCloudflareRelaySink".equals(videoEndpoint.optString("mode", ""))));
                if (!directServerAccepted || controlEndpoint == null) {
                    callback.onFailure("screen_endpoint_missing", "screenControlStart 缺少 endpoint");
                    return;
                }
                // Port 19874 is used when the control endpoint has no port.
                final String localControlUrl = buildLocalUrl(controlEndpoint, 19874);
                // A malformed URL throws URISyntaxException here, which the outer catch reports as
                // p2p_screen_gateway_connect_failed.
                final ScreenClient candidateControl = new ScreenClient(remoteSessionId, CHANNEL_CONTROL, localControlUrl);
                final boolean controlOpen;
                // A failed or interrupted connect closes the candidate, restores the interrupt
                // flag and rethrows so the outer catch decides whether to report it.
                try {
                    controlOpen = candidateControl.connectBlocking(
                            CONNECT_TIMEOUT_SECONDS,
                            TimeUnit.SECONDS
                    );
                } catch (Exception connectException) {
                    candidateControl.closeQuietly();
                    if (connectException instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw connectException;
                }
                // Inside the lambda this is the bridge, so this is the same lock as stop and
                // destroy and no stop can slip between the check and the installation below.
                synchronized (this) {
                    // A newer start or stop makes this connection stale.
                    if (!controlOpen || destroyed || generation.get() != currentGeneration) {
                        candidateControl.closeQuietly();
                        // A failure is reported only when the socket simply did not open for a
                        // still-current start; stale or destroyed starts close silently.
                        if (!destroyed && generation.get() == currentGeneration) {
                            callback.onFailure("screen_control_connect_failed", "屏幕控制通道连接失败");
                        }
                        return;
                    }
                    sessionId = remoteSessionId;
                    controlClient = candidateControl;
                    activeOutputSink = outputSink;
                    directServerVideo = directServerAccepted;
                }
                // Only datagram and msvd2 pass; this check runs after installation, so on
                // rejection the socket is closed while controlClient, sink and sessionId stay set
                // until the next stop.
                videoTransport = control.optString("videoTransport", "datagram");
                if (!"datagram".equals(videoTransport) && !"msvd2".equals(videoTransport)) {
                    callback.onFailure(
                            "screen_video_datagram_required",
                            "屏幕视频仅支持 screenVideoDatagram，不再允许旧 reliable 视频流: videoTransport="
                                    + videoTransport
                    );
                    candidateControl.closeQuietly();
                    return;
                }
                // Accepted values win, then requested ones, then defaults; for example
                // requestedMaxFragmentPayload 1500 with no accepted value becomes 1200, and 300
                // becomes 512.
                videoProtocolVersion = control.optInt("acceptedVideoProtocolVersion",
                        control.optInt("requestedVideoProtocolVersion", 1));
                videoLaneCount = clamp(control.optInt("acceptedVideoLaneCount",
                        control.optInt("requestedVideoLaneCount", 1)), 1, MAX_VIDEO_LANES);
                videoMaxFragmentPayload = clamp(control.optInt("acceptedMaxFragmentPayload",
                        control.optInt("requestedMaxFragmentPayload", 1200)), 512, 1200);
                if (videoProtocolVersion >= 2 && videoLaneCount < 1) {
                    callback.onFailure(
                            "screen_video_msvd2_lane_invalid",
                            "MSVD/2 必须启用至少 1 个视频 lane，不做旧协议兜底: laneCount=" + videoLaneCount
                    );
                    candidateControl.closeQuietly();
                    return;
                }
                Logger.info("Scrcpy/ScreenP2p screen P2P 桥已启动 sessionId=" + remoteSessionId
                        + " videoTransport=" + videoTransport
                        + " videoProtocolVersion=" + videoProtocolVersion
                        + " videoLaneCount=" + videoLaneCount
                        + " videoMaxFragmentPayload=" + videoMaxFragmentPayload
                        + " directServerVideo=" + directServerVideo
                        + " videoBitRate=" + control.optInt("videoBitRate", 0));
                // If onStarted throws, the catch below sees an unchanged generation, stops the
                // bridge and also calls onFailure.
                callback.onStarted();
            } catch (Exception exception) {
                // A superseded start exits silently; otherwise stop tears down whatever was
                // installed, and onFailure is called after the lock is released.
                synchronized (this) {
                    if (generation.get() != currentGeneration) {
                        return;
                    }
                    stop();
                }
                // The message can be null when the exception carries none.
                callback.onFailure("p2p_screen_gateway_connect_failed", exception.getMessage());
            }
        });
    }

    /**
     * Bumping the generation first makes any in-flight start discard its connection; frames
     * already queued for the old client still run and fail with a logged warning.
     */
    public synchronized void stop() {
        generation.incrementAndGet();
        final ScreenClient existingControl = controlClient;
        controlClient = null;
        this.sessionId = null;
        this.activeOutputSink = null;
        this.videoTransport = "datagram";
        this.videoProtocolVersion = 1;
        this.videoLaneCount = 1;
        this.directServerVideo = false;
        this.directRttPacingIgnoredLogged = false;
        if (existingControl != null) {
            existingControl.closeQuietly();
        }
    }

    /**
     * destroyed is set before stop so no start after this point schedules work; shutdownNow
     * interrupts running tasks and discards queued frames.
     */
    public synchronized void destroy() {
        destroyed = true;
        stop();
        lifecycleExecutor.shutdownNow();
        controlExecutor.shutdownNow();
    }

    /**
     * Used through GatewayThreadFactory mode 1; the fixed names tell the two bridge threads apart
     * in thread dumps.
     */
    public static Thread newLifecycleThread(Runnable runnable) {
        return GatewayUtils.newDaemonThread(runnable, "ScrcpyScreenP2p-Life", true);
    }

    public static Thread newControlThread(Runnable runnable) {
        return GatewayUtils.newDaemonThread(runnable, "ScrcpyScreenP2p-Control", true);
    }

    /**
     * Entry for RelayDispatchTask mode 0; sends on the calling thread, bypassing the control queue
     * and its ordering.
     */
    public static void dispatchSendP2pBinary(ScrcpyScreenP2pBridge bridge, String remoteSessionId, byte[] payload) {
        bridge.sendP2pBinaryNow(remoteSessionId, payload);
    }

    /**
     * Entry for RelayDispatchTask mode 1; writes straight to the given client on the calling
     * thread.
     */
    public static void dispatchRemoteBinaryFrame(ScrcpyScreenP2pBridge bridge, ScreenClient client, byte[] payload) {
        bridge.sendLocalControlFrame(client, payload);
    }

    /**
     * Called from ScreenClient.onMessage on the socket's own thread; queueing keeps that thread
     * free and preserves frame order.
     */
    private void sendP2pBinary(String remoteSessionId, byte channel, byte[] payload) {
        if (channel != CHANNEL_CONTROL) {
            Logger.warn("Scrcpy/ScreenP2p 不支持的本地 screen 通道，已丢弃 channel=" + channel
                    + " payloadSize=" + (payload != null ? payload.length : 0)
                    + " sessionId=" + remoteSessionId);
            return;
        }
        controlExecutor.execute(() -> sendP2pBinaryNow(remoteSessionId, payload));
    }

    /**
     * A null payload is ignored without a log; exceptions thrown by the sink are logged and not
     * rethrown.
     */
    private void sendP2pBinaryNow(String remoteSessionId, byte[] payload) {
        if (payload == null) {
            return;
        }
        try {
            final OutputSink sink = activeOutputSink;
            // A null sink counts as not sent, so frames arriving after stop produce a warning
            // instead of an exception.
            final boolean sent = sink != null && sink.sendRawBinaryFrame(
                    remoteSessionId,
                    STREAM_KIND_SCREEN_CONTROL,
                    payload
            );
            if (!sent) {
                Logger.warn("Scrcpy/ScreenP2p 发送 screen control binary 失败 payloadSize=" + payload.length
                        + " sessionId=" + remoteSessionId);
            }
        } catch (Exception exception) {
            GatewayUtils.logWarnException(
                    exception,
                    new StringBuilder("Scrcpy/ScreenP2p 发送 screen control binary 异常 payloadSize=")
                            .append(payload.length).append(" sessionId=").append(remoteSessionId).append(": ")
            );
        }
    }

    /**
     * Returns false only for other stream kinds, telling the caller the frame is not for this
     * bridge; screenControl frames return true even when dropped.
     */
    public boolean handleRemoteBinaryFrame(String streamKind, byte[] payload) {
        if (!STREAM_KIND_SCREEN_CONTROL.equals(streamKind)) {
            return false;
        }
        // A null payload is forwarded as an empty frame rather than dropped.
        final byte[] safePayload = payload != null ? payload : new byte[0];
        // Read once so the queued task writes to the client checked here even if a stop replaces
        // controlClient in the meantime.
        final ScreenClient client = controlClient;
        if (client == null || !client.isOpen()) {
            Logger.warn("Scrcpy/ScreenP2p control 本地通道未连接，丢弃远程控制帧 len=" + safePayload.length);
            return true;
        }
        controlExecutor.execute(() -> sendLocalControlFrame(client, safePayload));
        return true;
    }

    private static String buildLocalUrl(JSONObject endpoint, int defaultPort) {
        final int port = endpoint.optInt("port", defaultPort);
        String path = endpoint.optString("path", "/");
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return "ws://127.0.0.1:" + port + ("/".equals(path) ? "" : path);
    }

    /**
     * For example clamp(6, 1, 4) returns 4 and clamp(0, 1, 4) returns 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Inner class, so each client can hand its frames to the owning bridge's sendP2pBinary with
     * its own session id and channel.
     */
    public final class ScreenClient extends WebSocketClient {
        final String remoteSessionId;
        final byte channel;

        public ScreenClient(String remoteSessionId, byte channel, String uri) throws URISyntaxException {
            super(new URI(uri));
            this.remoteSessionId = remoteSessionId;
            this.channel = channel;
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Logger.info("Scrcpy/ScreenP2p 本地 screen 通道已连接 channel=" + channel + " uri=" + getURI());
        }

        @Override
        public void onMessage(String message) {
            // Text frames from the local endpoint are logged at debug level and not relayed.
            Logger.debug("Scrcpy/ScreenP2p 忽略本地 screen text frame channel=" + channel);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies the remaining bytes into a new array, so the queued task owns its payload
            // independently of the buffer.
            byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            sendP2pBinary(remoteSessionId, channel, payload);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Logger.info("Scrcpy/ScreenP2p 本地 screen 通道关闭 channel=" + channel
                    + " code=" + code + " remote=" + remote + " reason=" + reason);
        }

        @Override
        public void onError(Exception exception) {
            GatewayUtils.logWarn(new StringBuilder("Scrcpy/ScreenP2p 本地 screen 通道异常 channel=")
                    .append(channel)
                    .append(": "), exception == null ? "" : exception.getMessage());
        }

        /**
         * Exceptions from close are swallowed so every cleanup path in start and stop can
         * continue.
         */
        public void closeQuietly() {
            try {
                close();
            } catch (Exception ignored) {
            }
        }
    }
}
