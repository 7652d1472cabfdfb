/*
 * Runs the screen-control gateway. It starts the WebSocket control server, advertises
 * capabilities, and validates and registers scrcpy screen sessions. It also routes state
 * broadcasts and tears sessions down. Three maps keyed by session id, owner label and key all
 * point at the same ScreenSession wrappers and are only touched under this object's monitor. Each
 * session is started outside that lock and then re-checked, so a concurrent stop or shutdown can
 * cancel it. After startSession returns its ack, the video path is finished by later calls:
 * attachVideoSink, markReceiverReady, then markBootstrapReady for pipe-mode P2P sessions.
 */
package app.screen;

import android.os.Build;

import app.dispatch.ClientChannel;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.filetask.TransportSessionKey;
import com.valvivik.scrcpy.gateway.GatewayConnectionRecord;
import com.valvivik.scrcpy.screen.ScreenControlException;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据通道接入口，负责启动 WebSocket endpoint、维护 session registry，以及创建、查找和结束屏幕会话。
 */
public final class ScreenGateway {

    /**
     * Clamped to 2..16 whatever the property says. For example, valvivik.screen.maxSessions=1 gives
     * 2, 32 gives 16, and an absent or unparsable value gives 4.
     */
    private static final int DEFAULT_MAX_SESSIONS = 4;
    /**
     * Read once at class load from a system property, so changing the property later has no effect
     * on a running process.
     */
    public static final int MAX_SESSIONS = Math.max(2, Math.min(16, Integer.getInteger("valvivik.screen.maxSessions", DEFAULT_MAX_SESSIONS)));

    /**
     * Each constructor call overwrites this, so it holds the most recently constructed gateway;
     * volatile lets other threads see the assignment without locking.
     */
    public static volatile ScreenGateway instance;

    /**
     * Maps sessionId to its ScreenSession wrapper; its size is what MAX_SESSIONS is checked
     * against when a new session is registered.
     */
    public final HashMap sessionsById = new HashMap();
    /**
     * Holds ScreenSession values that removeSession purges by identity, so every key still
     * pointing at a removed wrapper is dropped with it.
     */
    public final HashMap sessionsByKey = new HashMap();
    /**
     * Maps an owner label to that owner's single current session; startSession refuses a second
     * one for the same label.
     */
    public final HashMap sessionsByOwner = new HashMap();
    public ControlSocketServer wsServer;
    /**
     * The one session started with multiSession false; while it is set, any other non-multiSession
     * start is refused, though multiSession starts are not blocked by it.
     */
    public ScreenSession legacySession;
    /**
     * Set once by shutdown and never cleared here, so after shutdown begins both ensureStarted and
     * registration in startSession fail with SCREEN_START_CANCELLED.
     */
    public boolean stopping;
    /**
     * True as soon as the starter thread is launched, not when the server is actually listening.
     */
    public volatile boolean started = false;

    public ScreenGateway() {
        instance = this;
    }

    /**
     * Idempotent under the monitor: the first call creates the server and launches it on its own
     * thread so the caller is not blocked. Later calls return at once, and any call made after
     * shutdown has begun throws.
     */
    public synchronized void ensureStarted() throws ScreenControlException {
        if (stopping) {
            throw new ScreenControlException("SCREEN_START_CANCELLED", "屏幕服务正在关闭");
        }
        if (started) {
            return;
        }
        wsServer = new ControlSocketServer(ScreenGateway.this);
        new Thread(new Runnable() {
            public void run() {
                wsServer.start();
            }
        }, "ScreenControlWsStarter").start();
        started = true;
        Logger.info("[ScreenGateway] 数据通道启动中 controlPort=" + 19874);
    }

    /**
     * Returns the inner ScreenGatewaySession for an id, or null when no wrapper is registered
     * under it.
     */
    public synchronized ScreenGatewaySession findSession(String sessionId) {
        ScreenSession terminal = (ScreenSession) sessionsById.get(sessionId);
        return terminal == null ? null : terminal.session;
    }

    /**
     * Calling this also starts the control server, so fetching capabilities is enough to bring the
     * gateway up. It therefore throws during shutdown. Only currentState and currentSessionId
     * depend on the caller; they come from the session owned by clientId, or "idle" and JSON null
     * when it has none.
     */
    public synchronized JSONObject buildCapabilities(String clientId) throws ScreenControlException, JSONException {
        ensureStarted();
        JSONObject caps = new JSONObject();
        caps.put("supported", true);
        caps.put("gatewayProtocol", 1);
        caps.put("screenSessionProtocol", 1);
        caps.put("scrcpyVersion", "4.0");
        caps.put("officialScrcpyServerInstallProtocol", 2);
        String officialServer = RuntimePaths.get().getOfficialScrcpyServerJar();
        caps.put("officialScrcpyServerFileName", officialServer == null ? JSONObject.NULL : new File(officialServer).getName());
        caps.put("serverJarReady", ScreenProcess.findServerJar() != null);
        caps.put("dataEndpointMode", "websocketPort");
        ScreenSession ss = (ScreenSession) sessionsByOwner.get(clientId);
        ScreenGatewaySession active = ss == null ? null : ss.session;
        caps.put("currentState", active == null ? "idle" : GatewayUtils.stateName(active.state));
        caps.put("currentSessionId", active == null ? JSONObject.NULL : active.sessionId);
        caps.put("controlPort", 19874);
        caps.put("videoDatagramSupported", true);
        caps.put("videoDatagramMtu", 1200);
        caps.put("videoDatagramAuth", "screenSessionUdpToken");
        JSONObject softwareJpeg = new JSONObject();
        // The JPEG flag is derived from the server jar contents and the detected process ABI, so
        // it can differ between devices and between 32- and 64-bit processes.
        boolean jpegSupported = hasJpegNative();
        softwareJpeg.put("supported", jpegSupported);
        softwareJpeg.put("mode", "software_jpeg");
        softwareJpeg.put("codec", "jpeg");
        softwareJpeg.put("version", "3.2.0");
        softwareJpeg.put("abi", detectAbi());
        JSONArray abis = new JSONArray();
        abis.put("armeabi-v7a");
        abis.put("arm64-v8a");
        softwareJpeg.put("abis", abis);
        JSONArray transports = new JSONArray();
        transports.put("tcp");
        transports.put("udp");
        transports.put("p2p_msvd2");
        transports.put("cloudflare_relay");
        softwareJpeg.put("transports", transports);
        JSONArray clients = new JSONArray();
        clients.put("android");
        clients.put("ios");
        softwareJpeg.put("clients", clients);
        softwareJpeg.put("manualSelectable", true);
        softwareJpeg.put("autoFallbackProtocolVersion", 1);
        softwareJpeg.put("defaultQuality", 55);
        softwareJpeg.put("minQuality", 10);
        softwareJpeg.put("maxQuality", 100);
        // The reason string embeds the ABI that was looked for, e.g.
        // "native_missing_for_process_abi:armeabi-v7a", so a client can see which native library
        // is absent.
        if (!jpegSupported) {
            softwareJpeg.put("unavailableReason", "native_missing_for_process_abi:" + detectAbi());
        }
        caps.put("softwareJpeg", softwareJpeg);
        JSONArray videoEncodeModes = new JSONArray();
        videoEncodeModes.put("auto_software_fallback");
        videoEncodeModes.put("hardware");
        videoEncodeModes.put("software_jpeg");
        caps.put("videoEncodeModes", videoEncodeModes);
        JSONObject lanUdpSink = new JSONObject();
        lanUdpSink.put("supported", true);
        lanUdpSink.put("videoSource", "scrcpyLanUdpSink");
        lanUdpSink.put("protocol", "MSVD-lite");
        lanUdpSink.put("protocolVersion", 1);
        lanUdpSink.put("javaOnly", true);
        lanUdpSink.put("requiresNativeSo", false);
        lanUdpSink.put("default", false);
        lanUdpSink.put("experimental", true);
        lanUdpSink.put("fallbackAllowed", false);
        caps.put("screenVideoScrcpyLanUdpSink", lanUdpSink);
        JSONObject lanTcpSink = new JSONObject();
        lanTcpSink.put("supported", true);
        lanTcpSink.put("videoSource", "scrcpyLanTcpSink");
        lanTcpSink.put("protocol", "scrcpyRawTcpStream");
        lanTcpSink.put("protocolVersion", 1);
        lanTcpSink.put("javaOnly", true);
        lanTcpSink.put("requiresNativeSo", false);
        lanTcpSink.put("default", true);
        lanTcpSink.put("experimental", false);
        lanTcpSink.put("fallbackAllowed", false);
        caps.put("screenVideoScrcpyLanTcpSink", lanTcpSink);
        JSONObject p2pPipeSink = new JSONObject();
        p2pPipeSink.put("supported", true);
        p2pPipeSink.put("videoSource", "scrcpyRustP2pMsvd2Sink");
        p2pPipeSink.put("protocol", "MSVD");
        p2pPipeSink.put("protocolVersion", 2);
        p2pPipeSink.put("multiLane", true);
        p2pPipeSink.put("requiresP2pNative", true);
        p2pPipeSink.put("requiresVideoWebSocket", false);
        p2pPipeSink.put("fallbackAllowed", false);
        p2pPipeSink.put("receiverReadyHandshakeVersion", 1);
        p2pPipeSink.put("reliableBootstrapVersion", 1);
        caps.put("screenVideoScrcpyRustSink", p2pPipeSink);
        JSONObject cloudflareRelaySink = new JSONObject();
        cloudflareRelaySink.put("supported", true);
        cloudflareRelaySink.put("videoSource", "scrcpyCloudflareRelaySink");
        cloudflareRelaySink.put("protocol", "scrcpyRawStream");
        cloudflareRelaySink.put("requiresVideoWebSocket", false);
        cloudflareRelaySink.put("fallbackAllowed", false);
        caps.put("screenVideoScrcpyCloudflareRelaySink", cloudflareRelaySink);
        JSONObject screenVideoDatagram = new JSONObject();
        screenVideoDatagram.put("supported", true);
        screenVideoDatagram.put("protocol", "MSVD");
        screenVideoDatagram.put("protocolVersion", 2);
        screenVideoDatagram.put("multiLane", true);
        screenVideoDatagram.put("maxLanes", 4);
        screenVideoDatagram.put("defaultLanes", 4);
        screenVideoDatagram.put("maxFragmentPayload", 1200);
        screenVideoDatagram.put("recommendedFragmentPayload", 1000);
        screenVideoDatagram.put("minFragmentPayload", 512);
        screenVideoDatagram.put("keyFrameRecovery", true);
        caps.put("screenVideoDatagram", screenVideoDatagram);
        // P2P native direct 不依赖 video WebSocket，单独暴露为可发现能力。
        JSONObject screenVideoDirectLocalSocket = new JSONObject();
        screenVideoDirectLocalSocket.put("supported", true);
        screenVideoDirectLocalSocket.put("videoSource", "scrcpyRustP2pMsvd2Sink");
        screenVideoDirectLocalSocket.put("protocol", "MSVD");
        screenVideoDirectLocalSocket.put("protocolVersion", 2);
        screenVideoDirectLocalSocket.put("requiresP2pNative", true);
        screenVideoDirectLocalSocket.put("requiresVideoWebSocket", false);
        screenVideoDirectLocalSocket.put("fallbackAllowed", false);
        screenVideoDirectLocalSocket.put("receiverReadyHandshakeVersion", 1);
        screenVideoDirectLocalSocket.put("reliableBootstrapVersion", 1);
        caps.put("screenVideoDirectLocalSocket", screenVideoDirectLocalSocket);
        caps.put("preferredVideoTransport", "tcp");
        JSONArray videoTransports = new JSONArray();
        videoTransports.put("tcp").put("udp").put("msvd2");
        caps.put("videoTransports", videoTransports);
        return caps;
    }

    /**
     * Maps various ABI spellings to Android ABI names, case-insensitively. For example "AArch64"
     * gives arm64-v8a, "armv7l" gives armeabi-v7a and "AMD64" gives x86_64. Null or empty gives
     * null; anything unrecognised is returned unchanged in its original case.
     */
    public static String normalizeAbi(String abi) {
        if (abi == null || abi.isEmpty()) return null;
        String lower = abi.toLowerCase(java.util.Locale.US);
        if (lower.contains("arm64") || lower.equals("aarch64")) return "arm64-v8a";
        if (lower.startsWith("armeabi") || lower.equals("armv7l") || lower.equals("arm")) return "armeabi-v7a";
        // The x86_64 test must come before the plain "x86" test, since "x86_64" also contains
        // "x86".
        if (lower.contains("x86_64") || lower.equals("amd64")) return "x86_64";
        if (lower.contains("x86")) return "x86";
        return abi;
    }

    public static String detectAbi() {
        // 优先挑选与当前进程位数一致的 ABI，其次取第一个可识别的 ABI，最后退回 os.arch。
        Boolean pidData = null;
        // Process.is64Bit needs API 23, so older devices skip it and fall through to the JVM
        // property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                pidData = android.os.Process.is64Bit();
            } catch (Throwable ignored) {
                // is64Bit 不可用时改用 sun.arch.data.model。
            }
        }
        // If neither source gives a bitness, pidData stays null and the bitness-matching pass
        // below is skipped entirely.
        if (pidData == null) {
            String model = System.getProperty("sun.arch.data.model", "");
            if ("64".equals(model)) {
                pidData = Boolean.TRUE;
            } else if ("32".equals(model)) {
                pidData = Boolean.FALSE;
            }
        }
        // Old devices may report no SUPPORTED_ABIS, so CPU_ABI and CPU_ABI2 are used instead;
        // either may be null or empty, and normalizeAbi turns those into null so the loops skip
        // them.
        String[] matchingPair = Build.SUPPORTED_ABIS;
        if (matchingPair == null || matchingPair.length <= 0) {
            matchingPair = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        }
        String matchingAbi = null;
        // Example: SUPPORTED_ABIS {"arm64-v8a","armeabi-v7a"} in a 32-bit process skips arm64-v8a
        // because sixtyFour is true but pidData is false, and picks armeabi-v7a.
        if (pidData != null) {
            for (String matchingPair1 : matchingPair) {
                String normalized = normalizeAbi(matchingPair1);
                if (normalized == null) continue;
                boolean sixtyFour = "arm64-v8a".equals(normalized) || "x86_64".equals(normalized);
                // Unboxes pidData, which is non-null inside this branch.
                if (pidData == sixtyFour) {
                    matchingAbi = normalized;
                    break;
                }
            }
        }
        // Reached when bitness is unknown or no listed ABI matches it; takes the first
        // recognisable ABI regardless of width.
        if (matchingAbi == null) {
            for (String matchingPair1 : matchingPair) {
                String normalized = normalizeAbi(matchingPair1);
                if (normalized != null) {
                    matchingAbi = normalized;
                    break;
                }
            }
        }
        if (matchingAbi != null) {
            return matchingAbi;
        }
        // Last resort when no ABI list entry was usable. For example "i686" contains "86" and
        // yields x86, while an empty os.arch falls through and returns "".
        String arch = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.US);
        if (arch.contains("aarch64") || arch.contains("arm64")) return "arm64-v8a";
        if (arch.startsWith("arm")) return "armeabi-v7a";
        if (arch.contains("x86_64") || arch.contains("amd64")) return "x86_64";
        if (arch.contains("86")) return "x86";
        return arch;
    }

    // 检查 server jar 中是否打包了当前 app_process ABI 的 valvivik_jpeg_jni。
    public static boolean hasJpegNative() {
        // No jar means no native library can be present, so the answer is false without touching
        // the filesystem.
        String jar = ScreenProcess.findServerJar();
        if (jar == null || jar.length() == 0) return false;
        // Any failure to open or read the jar as a zip is reported as false rather than thrown, so
        // capabilities and session start treat a broken jar as a missing library.
        try {
            ZipFile zip = new ZipFile(jar);
            try {
                // The entry path depends on detectAbi, so the same jar can report true for a
                // 64-bit process and false for a 32-bit one.
                return zip.getEntry("valvivik-native/" + detectAbi() + "/libmarmot_jpeg_jni.so") != null;
            } finally {
                zip.close();
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    // 写入 MSVD 视频协议的协商结果。
    public static void putAcceptedVideoFields(ScrcpyOptions opt, JSONObject ack) throws ScreenControlException, JSONException {
        // Anything other than MSVD, compared case-insensitively, is treated as an internal error,
        // since this is only called for datagram and msvd2 transports.
        if (!"MSVD".equalsIgnoreCase(opt.requestedVideoProtocol)) {
            throw new ScreenControlException("SCREEN_CONTROL_INTERNAL_ERROR",
                    "不支持的视频协议: " + opt.requestedVideoProtocol);
        }
        String pacer = opt.videoPacerMode;
        // Version 2 or higher clamps the request. For example lanes 8 becomes 4 and lanes 0
        // becomes 1; a fragment payload of 1400 becomes 1000 and 300 becomes 512. A pacer mode
        // other than "aggressive" or "off" becomes "balanced".
        if (opt.requestedVideoProtocolVersion >= 2) {
            int lanes = Math.max(1, Math.min(4, opt.requestedVideoLaneCount));
            int fragment = Math.max(512, Math.min(1000, opt.requestedMaxFragmentPayload));
            String mode = "aggressive".equals(pacer) || "off".equals(pacer) ? pacer : "balanced";
            // This overwrites the videoTransport that startSession already put in the ack. For
            // P2P, "datagram" is reported as "msvd2", because P2P always requests version 2 or
            // higher.
            ack.put("videoTransport", "msvd2");
            ack.put("acceptedVideoProtocol", "MSVD");
            ack.put("acceptedVideoProtocolVersion", 2);
            ack.put("acceptedVideoLaneCount", lanes);
            ack.put("acceptedMaxFragmentPayload", fragment);
            ack.put("acceptedVideoPacerMode", mode);
            ack.put("acceptedVideoSource", "cloudflare_relay".equals(opt.transportMode)
                    ? "scrcpyCloudflareRelaySink"
                    : "scrcpyRustP2pMsvd2Sink");
            ack.put("fallbackAllowed", false);
            return;
        }
        // Below version 2 the ack is fixed at one lane and a 1200-byte fragment, the same value
        // buildCapabilities advertises as the datagram MTU; only the pacer mode follows the
        // request.
        ack.put("acceptedVideoProtocol", "MSVD");
        ack.put("acceptedVideoProtocolVersion", 1);
        ack.put("acceptedVideoLaneCount", 1);
        ack.put("acceptedMaxFragmentPayload", 1200);
        ack.put("acceptedVideoPacerMode", "aggressive".equals(pacer) || "off".equals(pacer) ? pacer : "balanced");
    }

    /**
     * Validates the request, then registers the session under the lock, starts it, and returns the
     * ack that tells the client where video and control go. Checked exceptions escape unchanged
     * through rethrow although the method declares none.
     */
    public JSONObject startSession(ScrcpyOptions opt, boolean replaceExisting, String label,
                                   boolean multiSession, ClientChannel handle) {
        try {
            ensureStarted();
            ScreenSession oldSession;
            // The owner lookup is only a snapshot. The stop below runs outside the lock, so the
            // map is checked again before registering.
            synchronized (this) {
                oldSession = (ScreenSession) sessionsByOwner.get(label);
            }
            if (oldSession != null) {
                if (!replaceExisting) {
                    throw new ScreenControlException("SCREEN_CONTROL_BUSY", "你的屏幕会话正在启动或运行");
                }
                // Replacing stops the old session but does not wait for its entry to leave the
                // maps; if it is still present at registration, the start fails as busy.
                oldSession.session.stop("owner restart");
            }
            String jarPath = ScreenProcess.findServerJar();
            if (jarPath == null) {
                throw new ScreenControlException("SCRCPY_JAR_MISSING", "缺少官方 scrcpy server jar");
            }
            // A JPEG request fails early when the native library for this ABI is not packed,
            // instead of failing later inside the server process.
            if ("software_jpeg".equals(opt.videoEncodeMode) && !hasJpegNative()) {
                throw new ScreenControlException("SCRCPY_JPEG_PROTOCOL_UNSUPPORTED",
                        "JPEG native 对当前 app_process ABI 不可用: abi=" + detectAbi());
            }
            // Default result; it stays "datagram" only for P2P, because every other transport mode
            // either overwrites it or throws.
            String videoTransport = "datagram";
            // LAN 视频优先 TCP；UDP 只保留给旧协议兼容。
            // Cloudflare relay 必须显式请求 scrcpyCloudflareRelaySink。
            if ("lan".equals(opt.transportMode)) {
                // TCP wins when all its fields are usable. For example videoTransport "tcp" with
                // lanClientTcpPort 0 makes canUseTcp false, and because "tcp" is neither "udp" nor
                // "datagram" the UDP test also fails, so LAN_TCP_VIDEO_UNAVAILABLE is thrown.
                boolean tcpCoveredByDefault = "tcp".equals(opt.videoTransport);
                boolean canUseTcp = tcpCoveredByDefault
                        && opt.lanClientTcpPort > 0
                        && opt.lanClientTcpHost.length() > 0
                        && opt.lanTcpToken.length() > 0
                        && opt.tcpProtocolVersion == 1;
                if (canUseTcp) {
                    videoTransport = "tcp";
                } else {
                    // 历史 MSVD-lite UDP 兼容分支。
                    boolean canUseUdp = ("udp".equals(opt.videoTransport)
                                    || "datagram".equals(opt.videoTransport))
                            && opt.lanClientUdpPort > 0
                            && opt.lanClientHost.length() > 0
                            && opt.lanUdpToken.length() > 0
                            && opt.udpProtocolVersion == 1;
                    if (canUseUdp) {
                        videoTransport = "udp";
                    } else {
                        // The message lists every TCP and UDP field and shows tokens only as
                        // present or empty, so a client can see which field blocked both paths.
                        throw new ScreenControlException("LAN_TCP_VIDEO_UNAVAILABLE",
                                "局域网屏幕控制仅支持 TCP 直连视频通道: preferVideoTransport=" + opt.videoTransport
                                        + ", clientTcpPort=" + opt.lanClientTcpPort
                                        + ", clientTcpHost=" + (opt.lanClientTcpHost.length() > 0 ? opt.lanClientTcpHost : "empty")
                                        + ", clientTcpToken=" + (opt.lanTcpToken.length() > 0 ? "present" : "empty")
                                        + ", tcpProtocolVersion=" + opt.tcpProtocolVersion
                                        + ", clientUdpPort=" + opt.lanClientUdpPort
                                        + ", clientUdpHost=" + (opt.lanClientHost.length() > 0 ? opt.lanClientHost : "empty")
                                        + ", clientUdpToken=" + (opt.lanUdpToken.length() > 0 ? "present" : "empty")
                                        + ", udpProtocolVersion=" + opt.udpProtocolVersion
                                        + ", expectedUdpProtocolVersion=1");
                    }
                }
            } else if ("cloudflare_relay".equals(opt.transportMode)) {
                // The relay mode has no fallback: the video source must be named explicitly or the
                // start is refused.
                if (!"scrcpyCloudflareRelaySink".equals(opt.requestedVideoSource)) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "Cloudflare 屏幕视频必须请求 scrcpyCloudflareRelaySink"
                                    + "，不允许 video WebSocket 兜底: requestedVideoSource=" + opt.requestedVideoSource);
                }
                videoTransport = "msvd2";
            } else if ("p2p".equals(opt.transportMode)) {
                // P2P accepts the client's "datagram" or "msvd2" request but leaves videoTransport
                // as "datagram"; the ack later reports msvd2.
                boolean canUseP2pMsvd = "datagram".equals(opt.videoTransport)
                        || "msvd2".equals(opt.videoTransport);
                if (!canUseP2pMsvd) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P 屏幕视频必须显式请求 MSVD/2 datagram，不允许 reliable/video WebSocket 兜底: preferVideoTransport=" + opt.videoTransport);
                }
            } else {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "不支持的屏幕视频 transportMode: " + opt.transportMode);
            }
            // P2P needs every handshake requirement the capabilities advertise: the Rust sink
            // source, no fallback, protocol version 2 or higher, receiver-ready version 1 and
            // reliable bootstrap version 1. Any mismatch is refused before anything is allocated.
            if ("p2p".equals(opt.transportMode)) {
                if (!"datagram".equals(videoTransport)) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native 屏幕视频必须使用 MSVD/2 datagram direct，不允许 reliable/video WebSocket 兜底: videoTransport=" + videoTransport);
                }
                if (!"scrcpyRustP2pMsvd2Sink".equals(opt.requestedVideoSource)) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native 屏幕视频必须请求 scrcpyRustP2pMsvd2Sink: requestedVideoSource=" + opt.requestedVideoSource);
                }
                if (opt.allowVideoFallback) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native 屏幕视频不允许 fallback: allowVideoFallback=true");
                }
                if (opt.requestedVideoProtocolVersion < 2) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native direct video 必须请求 MSVD/2: requestedVersion=" + opt.requestedVideoProtocolVersion);
                }
                if (opt.receiverReadyProtocolVersion != 1) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native direct video 必须使用 receiver-ready/1 握手: requestedVersion=" + opt.receiverReadyProtocolVersion + ", expected=1");
                }
                if (opt.reliableBootstrapProtocolVersion != 1) {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "P2P native direct video 必须使用可靠 bootstrap/1: requestedVersion=" + opt.reliableBootstrapProtocolVersion + ", expected=1");
                }
            }
            // The session and its wrapper are built before taking the lock, so the checks below
            // run without allocation under the monitor.
            final ScreenGatewaySession session = new ScreenGatewaySession(this, opt, jarPath, videoTransport);
            ScreenSession terminal = new ScreenSession(session, label, multiSession, handle);
            // All admission checks and map insertions happen in one locked step, so two concurrent
            // starts for the same label cannot both register.
            synchronized (this) {
                if (stopping) {
                    throw new ScreenControlException("SCREEN_START_CANCELLED", "屏幕服务正在关闭");
                }
                if (sessionsByOwner.containsKey(label)) {
                    throw new ScreenControlException("SCREEN_CONTROL_BUSY", "你的屏幕会话正在启动");
                }
                if (!multiSession && legacySession != null) {
                    throw new ScreenControlException("SCREEN_CONTROL_BUSY", "旧版屏幕通道正在使用中，请结束原屏幕控制后重试");
                }
                // Example: with MAX_SESSIONS 4 and four sessions registered under any owners, a
                // fifth start fails with SCREEN_RESOURCE_LIMIT.
                if (sessionsById.size() >= MAX_SESSIONS) {
                    throw new ScreenControlException("SCREEN_RESOURCE_LIMIT", "电视资源不足，暂时无法启动新的屏幕控制，请先结束不再使用的屏幕会话");
                }
                sessionsByOwner.put(label, terminal);
                sessionsById.put(session.sessionId, terminal);
                if (!multiSession) {
                    legacySession = terminal;
                }
            }
            try {
                // Started outside the lock. If stop or shutdown removes the entry meanwhile, the
                // identity check below detects it and the start is cancelled.
                session.start();
                synchronized (this) {
                    // Compares by identity, so a different wrapper registered under the same id
                    // still counts as cancelled.
                    if (sessionsById.get(session.sessionId) != terminal) {
                        throw new ScreenControlException("SCREEN_START_CANCELLED", "屏幕启动已取消");
                    }
                }
                JSONObject ack = new JSONObject();
                ack.put("sessionId", session.sessionId);
                ack.put("gatewayProtocol", 1);
                ack.put("scrcpyVersion", "4.0");
                ack.put("scid", session.scid);
                ack.put("tunnelMode", "forward");
                ack.put("videoTransport", videoTransport);
                ack.put("controlTransport", "reliable");
                // True for every transport except tcp.
                ack.put("videoDatagramSupported", "datagram".equals(videoTransport)
                        || "msvd2".equals(videoTransport)
                        || "udp".equals(videoTransport));
                if ("datagram".equals(videoTransport)
                        || "msvd2".equals(videoTransport)) {
                    putAcceptedVideoFields(opt, ack);
                }
                ack.put("videoBitRate", opt.videoBitRate);
                ack.put("maxFps", opt.maxFps);
                ack.put("videoEncodeMode", opt.videoEncodeMode);
                ack.put("videoEncoderBackend", "software_jpeg".equals(opt.videoEncodeMode) ? "libjpeg_turbo" : "surface");
                ack.put("requestedVideoEncodeMode", opt.videoEncodeMode);
                ack.put("effectiveVideoCodec", "software_jpeg".equals(opt.videoEncodeMode) ? "jpeg" : opt.videoCodec);
                ack.put("jpegQuality", opt.jpegQuality);
                ack.put("processAbi", detectAbi());
                // Width and height are always sent as 0 in this ack; the actual video size is not
                // known at this point.
                ack.put("width", 0);
                ack.put("height", 0);
                ack.put("effectiveMaxSize", ScreenProcess.computeMaxSize(opt));
                ack.put("effectiveMaxFps", opt.maxFps);
                ack.put("effectiveVideoBitRate", opt.videoBitRate);
                ack.put("expiresInMs", 30000);
                JSONObject videoEndpoint = new JSONObject();
                if ("udp".equals(videoTransport)) {
                    videoEndpoint.put("mode", "udp");
                    videoEndpoint.put("protocol", "valvivik-udp-video-v1");
                    videoEndpoint.put("videoSource", "scrcpyLanUdpSink");
                    videoEndpoint.put("mtu", opt.videoDatagramMtu);
                    videoEndpoint.put("clientHost", opt.lanClientHost);
                    videoEndpoint.put("clientPort", opt.lanClientUdpPort);
                    videoEndpoint.put("udpAccepted", true);
                    ack.put("acceptedVideoSource", "scrcpyLanUdpSink");
                    ack.put("fallbackAllowed", false);
                } else if ("tcp".equals(videoTransport)) {
                    videoEndpoint.put("mode", "tcp");
                    videoEndpoint.put("protocol", "valvivik-tcp-video-v1");
                    videoEndpoint.put("videoSource", "scrcpyLanTcpSink");
                    videoEndpoint.put("clientHost", opt.lanClientTcpHost);
                    videoEndpoint.put("clientPort", opt.lanClientTcpPort);
                    videoEndpoint.put("tcpAccepted", true);
                    ack.put("acceptedVideoSource", "scrcpyLanTcpSink");
                    ack.put("fallbackAllowed", false);
                } else if ("p2p".equals(opt.transportMode)
                        && "datagram".equals(videoTransport)
                        && "scrcpyRustP2pMsvd2Sink".equals(opt.requestedVideoSource)) {
                    videoEndpoint.put("mode", "scrcpyRustP2pMsvd2Sink");
                    videoEndpoint.put("websocketDisabled", true);
                    videoEndpoint.put("reason", "scrcpy_server_internal_rust_p2p_msvd2_sink");
                    ack.put("videoReceiverReadyRequired", true);
                    ack.put("acceptedVideoReceiverReadyProtocolVersion", 1);
                    ack.put("videoReliableBootstrapRequired", true);
                    ack.put("acceptedVideoReliableBootstrapProtocolVersion", 1);
                } else if ("cloudflare_relay".equals(opt.transportMode)
                        && "msvd2".equals(videoTransport)
                        && "scrcpyCloudflareRelaySink".equals(opt.requestedVideoSource)) {
                    videoEndpoint.put("mode", "scrcpyCloudflareRelaySink");
                    videoEndpoint.put("websocketDisabled", true);
                    videoEndpoint.put("reason", "scrcpy_server_internal_cloudflare_relay_sink");
                    ack.put("acceptedVideoSource", "scrcpyCloudflareRelaySink");
                    ack.put("fallbackAllowed", false);
                } else {
                    throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                            "屏幕视频不再支持 reliable/video WebSocket 旧链路: transportMode=" + opt.transportMode
                                    + ", videoTransport=" + videoTransport);
                }
                ack.put("videoEndpoint", videoEndpoint);
                JSONObject controlEndpoint = new JSONObject();
                controlEndpoint.put("mode", "websocket");
                // The host is left empty, and the client connects with the path generated for this
                // wrapper on the fixed control port.
                controlEndpoint.put("host", "");
                controlEndpoint.put("port", 19874);
                controlEndpoint.put("path", terminal.path);
                ack.put("controlEndpoint", controlEndpoint);
                Logger.info("[ScreenGateway] start ok sessionId=" + session.sessionId
                        + " scid=" + session.scid
                        + " transportMode=" + opt.transportMode
                        + " videoTransport=" + videoTransport
                        + " videoEncodeMode=" + opt.videoEncodeMode
                        + " expectedVideoEncoderBackend=" + ("software_jpeg".equals(opt.videoEncodeMode) ? "libjpeg_turbo" : "surface"));
                // The initial state is broadcast only after the ack is fully built, so the owner
                // receives waitingClient only for a session that actually started.
                broadcastState(session, "waitingClient");
                return ack;
            } catch (Exception ex) {
                session.stop("start failed");
                throw ex;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Casting to the generic T lets any Throwable, checked or not, be thrown without a throws
     * clause. The RuntimeException return type lets callers write "throw rethrow(ex)", which the
     * compiler accepts as a terminating statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * The broadcast happens before removal on purpose: broadcastState finds the owner's handle
     * through sessionsById, so removing first would send the stop notice to nobody.
     */
    public void removeSession(ScreenGatewaySession session, String reason) {
        broadcastState(session, "stopped:" + reason);
        synchronized (this) {
            ScreenSession terminal = (ScreenSession) sessionsById.get(session.sessionId);
            // The identity check makes a repeated or late call a no-op, and also when the id now
            // belongs to a different session object.
            if (terminal == null || terminal.session != session) {
                return;
            }
            sessionsById.remove(session.sessionId);
            // The owner and legacy slots are cleared only if they still point at this wrapper, so
            // they never unregister another session.
            if (sessionsByOwner.get(terminal.label) == terminal) {
                sessionsByOwner.remove(terminal.label);
            }
            if (legacySession == terminal) {
                legacySession = null;
            }
            sessionsByKey.values().removeAll(Collections.singleton(terminal));
        }
    }

    /**
     * An empty sessionId means the owner's current session; otherwise the id is looked up directly
     * and its recorded label must equal the caller's.
     */
    public synchronized void checkOwnership(String label, String sessionId) throws ScreenControlException {
        ScreenSession terminal = sessionId.isEmpty()
                ? (ScreenSession) sessionsByOwner.get(label)
                : (ScreenSession) sessionsById.get(sessionId);
        if (terminal == null || !terminal.label.equals(label)) {
            throw new ScreenControlException("SCREEN_SESSION_NOT_OWNED", "屏幕会话已结束或不属于当前连接");
        }
    }

    /**
     * Once checkOwnership has passed, an empty sessionId has an owner entry, so the lookup below
     * cannot return null; the monitor is reentrant, so the nested synchronized call is allowed.
     */
    public synchronized String resolveSessionId(String label, String sessionId) throws ScreenControlException {
        checkOwnership(label, sessionId);
        if (!sessionId.isEmpty()) {
            return sessionId;
        }
        ScreenSession terminal = (ScreenSession) sessionsByOwner.get(label);
        return terminal.session.sessionId;
    }

    /**
     * Stopping a session that is no longer registered returns quietly, but another owner's session
     * throws. The stop itself runs after the lock is released, so the gateway monitor is not held
     * while the session shuts down.
     */
    public void stopSession(String label, String sessionId) throws ScreenControlException {
        ScreenSession terminal;
        synchronized (this) {
            terminal = sessionId.isEmpty()
                    ? (ScreenSession) sessionsByOwner.get(label)
                    : (ScreenSession) sessionsById.get(sessionId);
            if (terminal == null) {
                return;
            }
            if (!terminal.label.equals(label)) {
                throw new ScreenControlException("SCREEN_SESSION_NOT_OWNED", "屏幕会话不属于当前连接");
            }
        }
        terminal.session.stop("owner stop");
    }

    /**
     * Sends the session's state to its registered owner only. If the session is no longer in
     * sessionsById nothing is sent; any error is logged and swallowed so that callers on stop
     * paths do not fail.
     */
    public void broadcastState(ScreenGatewaySession session, String reason) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "screenControlStateChanged");
            msg.put("sessionId", session.sessionId);
            msg.put("state", GatewayUtils.stateName(session.state));
            msg.put("reason", reason);
            // A non-null fileTask serves as the recorded failure, and its transport field is sent
            // as failureCode when non-empty.
            TransportSessionKey failure = session.fileTask;
            String failureCode = failure == null ? "" : failure.transport;
            if (failureCode.length() > 0) msg.put("failureCode", failureCode);
            // 只有已记录失败且请求了自动软件回退的会话才允许回退。
            msg.put("fallbackEligible", session.fileTask != null
                    && "auto_software_fallback".equals(session.spec.videoEncodeMode));
            ScreenSession ss;
            synchronized (ScreenGateway.this) {
                ss = (ScreenSession) sessionsById.get(session.sessionId);
            }
            if (ss != null) {
                // An owner label such as "remote:abc" adds _gatewayRemoteSession "abc" to the
                // message, so it can be routed to the remote peer behind the shared handle.
                if (ss.label.startsWith("remote:")) {
                    msg.put("_gatewayRemoteSession", ss.label.substring("remote:".length()));
                }
                ss.handle.send(msg.toString());
            }
        } catch (Throwable ex) {
            Logger.warn("[ScreenGateway] 广播状态失败: " + ex.getMessage(), ex);
        }
    }

    /**
     * Control RTT samples do not change pacing here. The first positive sample for a P2P sender
     * logs the current pacer mode and budget once, guarded by compareAndSet; every later sample is
     * dropped silently.
     */
    public void onControlRtt(int rttMs, String sessionId) {
        ScreenGatewaySession session = findSession(sessionId);
        if (session == null) return;
        P2pVideoSender sender = session.p2pSender;
        if (sender == null || rttMs <= 0) return;
        if (!sender.rttIgnoreLogged.compareAndSet(false, true)) {
            return;
        }
        Pacer pacer = sender.pacer;
        String pacerMode;
        // The mode is read under the pacer's own monitor; the budget in the log is read without
        // it.
        synchronized (pacer) {
            pacerMode = pacer.mode;
        }
        Logger.info("[RemoteP2pVideoSender] localSocketDirect/MSVD2 模式忽略 control RTT 降速: rttMs=" + rttMs
                + " pacerMode=" + pacerMode + " budgetBytesPerSec=" + pacer.getBytesPerSec());
    }

    /**
     * Looks up the owner under the lock and stops the session outside it; an owner with no session
     * is ignored.
     */
    public void notifyOwnerDisconnected(String label) {
        ScreenSession ss;
        synchronized (ScreenGateway.this) {
            ss = (ScreenSession) sessionsByOwner.get(label);
        }
        if (ss != null) {
            ss.session.stop("owner disconnected");
        }
    }

    /**
     * Only the first call does anything. It snapshots the sessions and server under the lock, then
     * stops each session and the server outside it, so the stop paths can call back into this
     * gateway.
     */
    public void shutdown() {
        ScreenSession[] sessions;
        ControlSocketServer server;
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
            sessions = (ScreenSession[]) sessionsById.values().toArray(new ScreenSession[0]);
            server = wsServer;
        }
        // The array is a copy, so sessions that unregister during this loop do not disturb the
        // iteration.
        for (ScreenSession session : sessions) {
            session.session.stop("service shutdown");
        }
        if (server != null) {
            try {
                // A failure to stop the server is logged and not thrown, so shutdown always
                // finishes.
                server.stop(500);
            } catch (Exception ex) {
                Logger.warn("[ScreenGateway] 关闭屏幕监听失败", ex);
            }
        }
    }

    // 把远程视频 sink 注入到所属会话，并按会话模式启动视频发送。
    public void attachVideoSink(String sessionId, GatewayConnectionRecord channel,
            SenderListener handle) {
        try {
            ScreenGatewaySession session = findSession(sessionId);
            // An unknown id throws here rather than silently dropping the sink, and the exception
            // escapes unchecked via rethrow.
            if (session == null || !session.sessionId.equals(sessionId)) {
                throw new ScreenControlException("P2P_DIRECT_VIDEO_SESSION_MISMATCH",
                        "P2P direct video session 不匹配: sessionId=" + sessionId
                        + ", current=" + (session == null ? "" : session.sessionId));
            }
            // Sink, listener and the start decision are set under the session's monitor, so
            // concurrent attach calls start video one after another.
            synchronized (session) {
                session.videoSink = channel;
                session.listener = handle;
                session.touch();
                Logger.info("[ScreenGateway] 远程视频 sink 已注入 sessionId=" + session.sessionId + " videoSource=" + session.spec.requestedVideoSource
                        + " videoTransport=" + session.videoTransport + " protocolVersion=" + session.spec.requestedVideoProtocolVersion
                        + " lanes=" + session.spec.requestedVideoLaneCount + " sink=present");
                if (session.isP2pRust()) {
                    // In pipe mode the pipe starts here only if receiver-ready has already
                    // arrived; otherwise markReceiverReady starts it when the signal comes, so the
                    // order of the two calls does not matter.
                    if (session.isPipeMode()) {
                        session.deadline = System.currentTimeMillis();
                        handle.onStarted();
                        if (session.receiverReady.get()) {
                            session.startP2pPipe();
                        }
                    } else {
                        session.startP2pPipe();
                    }
                } else if (session.isCloudflareRelay()) {
                    // For the relay, video buffered before the sink existed is flushed before the
                    // listener is told the sink has started.
                    session.flushBuffered();
                    handle.onStarted();
                }
                // When the client is already ready and the session state is 3, a watchdog thread
                // named after the session is launched with a 0 argument.
                if (session.isClientReady() && session.state == 3) {
                    new Thread(new WatchdogTask(session, 0), "ScreenLocalConnect-" + session.sessionId).start();
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // receiver-ready/1：客户端声明原生视频接收队列已可消费；首次信号到达时放行缓冲的 P2P 视频。
    public JSONObject markReceiverReady(int version, String sessionId) {
        try {
            ScreenGatewaySession session = findSession(sessionId);
            // Checks run in a fixed order: session exists, version is 1, session is in pipe mode,
            // and version matches what was negotiated at start. The first failure is what the
            // client sees.
            if (session == null || !session.sessionId.equals(sessionId)) {
                throw new ScreenControlException("P2P_DIRECT_VIDEO_SESSION_MISMATCH",
                        "receiver-ready 会话不匹配: sessionId=" + sessionId
                                + ", current=" + (session == null ? "" : session.sessionId));
            }
            if (version != 1) {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "receiver-ready 协议版本不支持: version=" + version + ", expected=1");
            }
            if (!session.isPipeMode()) {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "当前屏控会话未启用 receiver-ready 握手");
            }
            if (version != session.spec.receiverReadyProtocolVersion) {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "receiver-ready 版本与启动协商不一致: ready=" + version + ", requested=" + session.spec.receiverReadyProtocolVersion);
            }
            // compareAndSet makes only the first ready signal start the pipe; repeats still get an
            // ack, but with newlyReady false.
            boolean newlyReady = session.receiverReady.compareAndSet(false, true);
            session.touch();
            if (newlyReady) {
                int bufferedChunks;
                // The buffered chunk count is read under bufferLock only for the log line.
                synchronized (session.bufferLock) {
                    bufferedChunks = session.pendingChunks.size();
                }
                Logger.info("[ScreenGateway] App 原生视频接收队列 ready，放行 P2P 视频 sessionId=" + session.sessionId
                        + " protocolVersion=" + version + " bufferedChunks=" + bufferedChunks);
                session.startP2pPipe();
            } else {
                Logger.debug("[ScreenGateway] 忽略重复 receiver-ready sessionId=" + session.sessionId);
            }
            JSONObject ack = new JSONObject();
            // JSON errors while filling the ack are swallowed, so a valid signal always returns an
            // ack object.
            try {
                ack.put("sessionId", sessionId);
                ack.put("receiverReady", true);
                ack.put("newlyReady", newlyReady);
                ack.put("protocolVersion", 1);
            } catch (Exception ignored) {
            }
            return ack;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // reliable-1：客户端确认该 bootstrapId 的可靠 bootstrap 已就绪，放行缓冲的后续帧。
    public JSONObject markBootstrapReady(String sessionId, int version, long bootstrapId) {
        try {
            ScreenGatewaySession session = findSession(sessionId);
            if (session == null || !session.sessionId.equals(sessionId)) {
                throw new ScreenControlException("P2P_DIRECT_VIDEO_SESSION_MISMATCH",
                        "bootstrap-ready 会话不匹配: sessionId=" + sessionId
                                + ", current=" + (session == null ? "" : session.sessionId));
            }
            // Bootstrap confirmation is accepted only after receiver-ready, because the sender it
            // acknowledges exists only after the pipe has started.
            if (!session.isPipeMode() || !session.receiverReady.get()) {
                throw new ScreenControlException("P2P_DIRECT_VIDEO_CONTROL_NOT_READY",
                        "receiver-ready 尚未完成，不能确认可靠视频 bootstrap");
            }
            if (version != 1) {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "可靠视频 bootstrap 协议版本不支持: " + version);
            }
            P2pVideoSender sender = session.p2pSender;
            if (sender == null) {
                throw new ScreenControlException("P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED",
                        "P2P 视频 sender 尚未启动");
            }
            session.touch();
            boolean activated;
            ArrayList<LaneFrame> pending = null;
            // The decision is made under queueLock and the frames are dispatched outside it, so
            // dispatch never runs while the sender's queue lock is held.
            synchronized (sender.queueLock) {
                // Example: with sender.bootstrapId 7, an ack of 7 sets ready, resets the id to 0
                // and takes the pending frames. A repeated ack of 7 then misses the match, because
                // the id is now 0, and is logged as stale. An ack of 0 never matches.
                if (bootstrapId > 0 && bootstrapId == sender.bootstrapId) {
                    if (!sender.ready) {
                        sender.ready = true;
                        sender.bootstrapId = 0;
                        // The frames are copied before clearing, so the list to dispatch is
                        // separate from the sender's queue.
                        pending = new ArrayList<>(sender.pendingFrames);
                        sender.pendingFrames.clear();
                    } else {
                        Logger.debug("[RemoteP2pVideoSender] 忽略重复 reliable bootstrap ACK sessionId=" + sender.sessionId);
                    }
                } else {
                    Logger.warn("[RemoteP2pVideoSender] 忽略过期 reliable bootstrap ACK sessionId=" + sender.sessionId
                            + " ackBootstrapId=" + bootstrapId + " activeBootstrapId=" + sender.bootstrapId);
                }
            }
            activated = pending != null;
            if (activated) {
                Logger.info("[RemoteP2pVideoSender] reliable bootstrap 已确认，放行 delta sessionId=" + sender.sessionId
                        + " bootstrapId=" + bootstrapId + " buffered=" + pending.size());
                // Buffered frames are dispatched in the order they were queued.
                for (LaneFrame frame : pending) {
                    sender.dispatch(frame);
                }
            }
            JSONObject ack = new JSONObject();
            try {
                ack.put("sessionId", sessionId);
                ack.put("bootstrapReady", activated);
                ack.put("bootstrapId", bootstrapId);
                ack.put("protocolVersion", 1);
            } catch (Exception ignored) {
            }
            return ack;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

}
