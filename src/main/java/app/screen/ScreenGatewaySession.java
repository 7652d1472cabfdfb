/*
 * Runs one screen-mirroring session from server launch to teardown. For direct video, through a
 * P2P Rust or Cloudflare relay sink, start binds a loopback VideoIngest and passes its mode, token
 * and port to the launched server. onClientConnected keeps the control WebSocket, and
 * connectLocalSocket, which runs at most once, bridges the server's control LocalSocket to it.
 * Video chunks go through ingestChunk into a 4 MiB pipe feeding a P2pVideoSender, or straight to
 * the relay sink. Until that target exists they wait in pendingChunks under bufferLock. stop runs
 * once, guarded by closed, tears everything down and shares the instance monitor with start,
 * onClientConnected and connectLocalSocket's locked blocks.
 */
package app.screen;

import android.net.LocalSocket;

import app.net.ScrcpyUtils;
import app.util.GatewayCallbacks;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.filetask.TransportSessionKey;
import com.valvivik.scrcpy.gateway.GatewayConnectionRecord;
import com.valvivik.scrcpy.gateway.GatewayWorkerVideoBridge;
import com.valvivik.scrcpy.screen.ScreenControlException;
import com.valvivik.scrcpy.util.Logger;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;

public final class ScreenGatewaySession {
    /**
     * Shared by every session and seeded with a random non-negative value, so scid numbering does
     * not begin at a fixed number; each constructor takes the next value.
     */
    public static final AtomicInteger idSequence = new AtomicInteger(new SecureRandom().nextInt() & 0x7fffffff);
    public final ScreenGateway host;
    public final String sessionId;
    public final String scid;
    public final ScrcpyOptions spec;
    public final ScreenProcess serverSession;
    public final String videoTransport;
    public final AtomicBoolean localSocketStarted = new AtomicBoolean(false);
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Lifecycle code as this class sets it: 2 while start runs, 3 once the server is launched, 4
     * once the bridge runs, 5 during stop and 1 after it.
     */
    public volatile int state = 2;

    public volatile WebSocket clientSocket;
    public volatile LocalSocket localSocket;
    public volatile ScreenBridge bridge;
    public volatile P2pVideoSender p2pSender;
    public volatile SenderListener listener;
    public volatile GatewayConnectionRecord videoSink;
    public volatile VideoIngest videoIngest;
    /**
     * Write end of the pipe to the P2P sender; null until startP2pPipe has drained pendingChunks
     * into it, and while null, incoming P2P chunks are buffered instead.
     */
    public volatile PipedOutputStream pipeOut;
    /**
     * In pipe mode ingestChunk only attempts startP2pPipe once this is true, so chunks keep
     * buffering until the receiver is reported ready.
     */
    public final AtomicBoolean receiverReady = new AtomicBoolean(false);
    public volatile long deadline = 0L;
    public volatile TransportSessionKey fileTask;
    public final Object bufferLock = new Object();
    /**
     * Chunks that arrived before their target existed, kept in arrival order, guarded by
     * bufferLock and capped at 8 MiB in total by bufferChunk.
     */
    public final ArrayList<byte[]> pendingChunks = new ArrayList<>();
    public volatile long lastActivityMs = System.currentTimeMillis();

    public ScreenGatewaySession(ScreenGateway host, ScrcpyOptions spec, String adbPath, String videoTransport) {
        this.host = host;
        this.spec = spec;
        this.videoTransport = videoTransport;
        this.sessionId = "sc-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        // scid: sequence number as hex, left-padded with zeros to 8 digits
        String hex = Integer.toHexString(idSequence.getAndIncrement() & 0x7fffffff);
        // Example: a sequence value of 0x1a2b gives "1a2b", padded to "00001a2b"; the mask clears
        // the sign bit even after the counter wraps, so the hex never exceeds 8 digits.
        while (hex.length() < 8) {
            hex = "0".concat(hex);
        }
        this.scid = hex;
        // The server process is only created here; start launches it.
        this.serverSession = new ScreenProcess(sessionId, scid, adbPath, new GatewayCallbacks(this, 6));
    }

    public static void connectLocalSocket(ScreenGatewaySession session) {
        // Only the first caller gets past the CAS, so a repeated trigger never opens a second
        // LocalSocket.
        if (!session.localSocketStarted.compareAndSet(false, true)) {
            Logger.debug("[ScreenGateway] LocalSocket 连接已启动，跳过重复触发 sessionId=" + session.sessionId);
            return;
        }
        try {
            Logger.info("[ScreenGateway] App 数据通道已就绪，开始连接官方 LocalSocket sessionId=" + session.sessionId);
            LocalSocket localSocket = ScrcpyUtils.connectControlSocket(session.scid);
            // stop also needs this monitor, so either it has already finished and the fresh socket
            // is closed here, or it runs after the assignment and closes the socket itself.
            synchronized (session) {
                if (session.closed.get()) {
                    try {
                        localSocket.close();
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                session.localSocket = localSocket;
            }
            // Each accepted transport gets its video elsewhere, so the LocalSocket carries control
            // only; any other transport throws and is handled by the catch below.
            if ("udp".equals(session.videoTransport)) {
                Logger.info("[ScreenGateway] 局域网视频由 scrcpy server 内部 LanUdpVideoSink 直发，跳过 video LocalSocket sessionId=" + session.sessionId);
            } else if ("tcp".equals(session.videoTransport)) {
                Logger.info("[ScreenGateway] 局域网视频由 scrcpy server 内部 LanTcpVideoSink 直连 App，跳过 video LocalSocket sessionId=" + session.sessionId);
            } else if (session.isDirectVideo()) {
                Logger.info("[ScreenGateway] 远程视频由 scrcpy server 内部 " + (session.isP2pRust() ? "rust_p2p_msvd2" : session.isCloudflareRelay() ? "cloudflare_relay" : "") + " sink 写入本机 ingest，跳过 video LocalSocket sessionId=" + session.sessionId);
            } else {
                throw new ScreenControlException("UNSUPPORTED_P2P_DIRECT_VIDEO_SOURCE",
                        "屏幕视频不再支持 video WebSocket/LocalSocket 桥接旧链路: videoTransport=" + session.videoTransport);
            }
            // Rechecked because stop may have run between the two locked blocks; no bridge is
            // built over a socket that stop has already closed.
            synchronized (session) {
                if (session.closed.get()) {
                    return;
                }
                session.bridge = new ScreenBridge(session.sessionId, session.localSocket.getInputStream(), session.localSocket.getOutputStream(), session.clientSocket, new WatchdogTask(session, 2));
                session.state = 4;
                session.host.broadcastState(session, "running");
                session.bridge.startLocalToClient();
            }
            Logger.info("[ScreenGateway] bridge running sessionId=" + session.sessionId + " scid=" + session.scid + " videoTransport=" + session.videoTransport);
        } catch (Throwable localConnectError) {
            // A ScreenControlException keeps its own code; any other failure, such as a connect
            // error, is reported as P2P_DIRECT_VIDEO_LOCAL_SOCKET_FAILED.
            String errorCode = localConnectError instanceof ScreenControlException ? ((ScreenControlException) localConnectError).errorCode : "P2P_DIRECT_VIDEO_LOCAL_SOCKET_FAILED";
            Logger.warn("[ScreenGateway] 连接 LocalSocket/桥接失败 sessionId=" + session.sessionId + " code=" + errorCode + ": " + localConnectError.getMessage(), localConnectError);
            SenderListener senderListener = session.listener;
            // Only the P2P Rust path tells its listener, but every failure ends in stop, which
            // closes whatever was opened.
            if (session.isP2pRust() && senderListener != null) {
                senderListener.onFatal(errorCode, localConnectError.getMessage(), localConnectError);
            }
            session.stop("local socket failed: " + localConnectError.getMessage());
        }
    }

    public static void stopP2pSender(P2pVideoSender sender) {
        // Returns at once for null or an already stopped sender, so both stop and the late cleanup
        // in startP2pPipe can call this.
        if (sender == null || !sender.stopped.compareAndSet(false, true)) {
            return;
        }
        if (sender.thread != null) {
            sender.thread.interrupt();
        }
        for (ThreadPoolExecutor lane : sender.lanes) {
            // shutdownNow drops queued lane tasks and interrupts running ones.
            lane.shutdownNow();
        }
        Logger.info("[RemoteP2pVideoSender] stopped sessionId=" + sender.sessionId + " " + sender.metrics.snapshot(false));
    }

    public static void closeVideoIngest(VideoIngest ingest) {
        if (ingest == null || !ingest.closed.compareAndSet(false, true)) {
            return;
        }
        try {
            ServerSocket serverSocket = ingest.serverSocket;
            if (serverSocket != null) {
                // Closing the listener makes a blocked accept in acceptLoop throw; because closed
                // is already true, acceptLoop then exits without reporting a failure.
                serverSocket.close();
            }
        } catch (Throwable ignored) {
        }
        if (ingest.ingestThread != null) {
            ingest.ingestThread.interrupt();
        }
        ProfileHelpers.appendAndLog(new StringBuilder("[ScreenVideoIngest] 已关闭 sessionId=").append(ingest.sessionId).append(" mode="), ingest.mode);
    }

    /**
     * ingestChunk already holds bufferLock when it calls this, and Java monitors are reentrant, so
     * the nested lock does not block.
     */
    public void bufferChunk(byte[] chunk) {
        synchronized (bufferLock) {
            pendingChunks.add(chunk);
            int total = 0;
            for (byte[] item : pendingChunks) {
                total += item.length;
            }
            // The total is recomputed on every call. Example: acceptLoop chunks are at most 64
            // KiB, so 128 full chunks total exactly 8,388,608 bytes and are kept, but a 129th
            // exceeds the limit, empties the buffer and ends the session.
            if (total > 8 * 1024 * 1024) {
                pendingChunks.clear();
                failIngest("REMOTE_VIDEO_INGEST_SINK_NOT_ATTACHED", "远程视频 sink 未及时注入，ingest 启动缓冲超过 8MB", null);
            }
        }
    }

    public void failIngest(String code, String message, Throwable error) {
        // Listener is read once into a local so a concurrent change cannot null it between check
        // and call; stop runs once, so repeated failures end the session only once.
        SenderListener senderListener = listener;
        if (senderListener != null) {
            senderListener.onFatal(code, message, error);
        }
        Logger.warn("[ScreenGateway] 远程视频 ingest 失败 sessionId=" + sessionId + " code=" + code + " message=" + message, error);
        stop("remote video ingest failed: " + code + " " + message);
    }

    public void flushBuffered() {
        ArrayList<byte[]> flushed;
        // Copies and clears under the lock, then replays outside it, so ingestChunk can take
        // bufferLock itself and either deliver each chunk or buffer it again if the target is
        // still missing.
        synchronized (bufferLock) {
            if (pendingChunks.isEmpty()) {
                return;
            }
            flushed = new ArrayList<>(pendingChunks);
            pendingChunks.clear();
        }
        Logger.info("[ScreenGateway] 刷新远程视频 ingest 启动缓冲 sessionId=" + sessionId + " chunks=" + flushed.size() + " videoSource=" + spec.requestedVideoSource);
        for (byte[] chunk : flushed) {
            ingestChunk(chunk);
        }
    }

    public void ingestChunk(byte[] chunk) {
        // Empty chunks and anything arriving after stop are dropped; only accepted chunks refresh
        // the activity time.
        if (chunk == null || chunk.length == 0 || closed.get()) {
            return;
        }
        touch();
        if (isP2pRust()) {
            PipedOutputStream pipe;
            // Checked and buffered under bufferLock, so a chunk never lands in the buffer after
            // startP2pPipe has moved it into the pipe.
            synchronized (bufferLock) {
                pipe = pipeOut;
                if (pipe == null) {
                    bufferChunk(chunk);
                }
            }
            if (pipe == null) {
                // The chunk is already buffered here. Outside pipe mode every buffered chunk
                // retries startP2pPipe, which returns early once a sender exists; in pipe mode the
                // attempt waits for receiverReady.
                if (!isPipeMode() || receiverReady.get()) {
                    startP2pPipe();
                }
                return;
            }
            try {
                // PipedOutputStream.write blocks while the 4 MiB pipe is full, so a slow sender
                // holds back the ingest read loop instead of growing memory.
                pipe.write(chunk);
                pipe.flush();
            } catch (IOException pipeError) {
                failIngest("REMOTE_VIDEO_INGEST_FAILED", "写入 P2P ingest pipe 失败: " + pipeError.getMessage(), pipeError);
            }
            return;
        }
        // Relay chunks go straight to the sink without a pipe; chunks in neither direct mode fall
        // through and are ignored.
        if (isCloudflareRelay()) {
            GatewayConnectionRecord sink = videoSink;
            if (sink == null) {
                bufferChunk(chunk);
                return;
            }
            boolean sent = GatewayWorkerVideoBridge.sendVideoFrame(sink.socket, sink.prefix, sink.suffix, sink.tag, sink.message, sessionId, "screenVideoDatagram", chunk);
            // A failed delivery ends the whole session rather than skipping the frame.
            if (!sent) {
                failIngest("REMOTE_VIDEO_INGEST_FAILED", "Cloudflare relay video sink 投递失败 bytes=" + chunk.length, null);
            }
        }
    }

    public void touch() {
        lastActivityMs = System.currentTimeMillis();
    }

    public boolean isCloudflareRelay() {
        return "cloudflare_relay".equals(spec.transportMode)
                && "scrcpyCloudflareRelaySink".equals(spec.requestedVideoSource);
    }

    public boolean isP2pRust() {
        return "p2p".equals(spec.transportMode)
                && ("msvd2".equals(videoTransport) || "datagram".equals(videoTransport))
                && "scrcpyRustP2pMsvd2Sink".equals(spec.requestedVideoSource);
    }

    public boolean isClientReady() {
        WebSocket cs = clientSocket;
        // Ready means an open control WebSocket plus a video path: udp and tcp need nothing more,
        // direct modes need the sink attached, and any other transport is never ready.
        if (cs == null || !clientSocket.isOpen()) {
            return false;
        }
        if ("udp".equals(videoTransport) || "tcp".equals(videoTransport)) {
            return true;
        }
        if (isDirectVideo()) {
            return videoSink != null;
        }
        return false;
    }

    public boolean isDirectVideo() {
        return isP2pRust() || isCloudflareRelay();
    }

    public synchronized void onClientConnected(WebSocket conn, String clientType) {
        if (closed.get()) {
            conn.close();
            return;
        }
        // Only a control label replaces clientSocket, closing an older open one; other labels just
        // refresh activity.
        if ("video".equals(clientType)) {
            Logger.warn("[ScreenGateway] 屏幕视频不再接受 video WebSocket 旧链路，关闭连接 sessionId=" + sessionId + " videoTransport=" + videoTransport);
            conn.close();
            return;
        }

        if ("control".equals(clientType)) {
            WebSocket old = clientSocket;
            if (old != null && old.isOpen()) {
                old.close();
            }
            clientSocket = conn;
        }
        touch();
        Logger.info("[ScreenGateway] client channel connected label=" + clientType + " sessionId=" + sessionId);
        // State 3 holds only between launch in start and the bridge starting in
        // connectLocalSocket, so this thread is spawned only within that window.
        if (isClientReady() && state == 3) {
            Thread t = new Thread(new WatchdogTask(this, 3), "ScreenLocalConnect-" + sessionId);
            t.start();
        }
    }

    public boolean isPipeMode() {
        // Pipe mode is P2P Rust with receiver-ready protocol version 1; in any other version the
        // pipe is created as soon as chunks arrive.
        return isP2pRust() && spec.receiverReadyProtocolVersion == 1;
    }

    public void startP2pPipe() {
        synchronized (bufferLock) {
            // Holding bufferLock for the whole setup means no chunk can be buffered between
            // draining pendingChunks and publishing pipeOut; an existing p2pSender makes later
            // calls return at once.
            if (!isP2pRust() || p2pSender != null || closed.get()) {
                return;
            }
            GatewayConnectionRecord sink = videoSink;
            SenderListener senderListener = listener;
            // A missing sink is only reported; the session keeps running and the chunks stay
            // buffered for a later call.
            if (sink == null) {
                if (senderListener != null) {
                    senderListener.onFatal("P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED", "P2P Rust 视频 sink 未注入", null);
                }
                return;
            }
            try {
                PipedInputStream in = new PipedInputStream(4 * 1024 * 1024);
                PipedOutputStream out = new PipedOutputStream(in);
                p2pSender = new P2pVideoSender(
                        sessionId,
                        spec.requestedVideoProtocolVersion,
                        spec.requestedVideoLaneCount,
                        spec.requestedMaxFragmentPayload,
                        spec.videoBitRate,
                        spec.videoPacerMode,
                        sink,
                        new SessionSenderListener(this));
                // The sender is started before the drain so it can read while buffered chunks are
                // written; with more than 4 MiB pending, the writes below wait for it to empty the
                // pipe.
                p2pSender.start(in);
                // The chunks buffered so far go into the pipe first, in order. pipeOut is set only
                // then, so later chunks follow them instead of going to the buffer.
                for (byte[] chunk : pendingChunks) {
                    out.write(chunk);
                }
                pendingChunks.clear();
                pipeOut = out;
                // stop may have run while the sender was being created.
                if (closed.get()) {
                    // stop locks the session, not bufferLock, so it may have seen a null sender
                    // and pipeOut; this branch then stops the sender and closes the pipe itself.
                    stopP2pSender(p2pSender);
                    out.close();
                }
            } catch (Throwable t) {
                // Any setup error goes through failIngest, which stops the session.
                failIngest("REMOTE_VIDEO_INGEST_FAILED", "创建 P2P ingest pipe 失败: " + t.getMessage(), t);
            }
        }
    }

    public synchronized void start() throws IOException {
        // A session stopped before start is refused.
        if (closed.get()) {
            throw new IllegalStateException("屏幕启动已取消");
        }

        state = 2;

        ScrcpyOptions serverOptions = spec;
        if (isDirectVideo()) {
            String videoIngestMode;

            if (isP2pRust()) {
                videoIngestMode = "rust_p2p_msvd2";
            } else if (isCloudflareRelay()) {
                videoIngestMode = "cloudflare_relay";
            } else {
                videoIngestMode = "";
            }

            // A fresh random token per launch; VideoIngest rejects a connection whose header does
            // not carry it.
            String videoIngestToken = UUID.randomUUID().toString();
            videoIngest = new VideoIngest(
                    sessionId,
                    videoIngestMode,
                    videoIngestToken,
                    this
            );
            // The listener is bound before launch because its port and token must be in the
            // options the server starts with.
            videoIngest.start();

            ServerSocket ingestSocket = videoIngest.serverSocket;
            // Port 0 is passed if no listener socket exists.
            int ingestPort = ingestSocket == null ? 0 : ingestSocket.getLocalPort();
            serverOptions = spec.withVideoIngest(
                    videoIngestMode,
                    videoIngest.token,
                    ingestPort
            );
        }

        // serverOptions carries ingest details only for direct video; other transports launch with
        // spec unchanged.
        serverSession.launch(serverOptions);

        state = 3;
        Thread timer = new Thread(new WatchdogTask(this, 1), "ScreenWatchdog-" + sessionId);
        // As a daemon thread the watchdog does not keep the JVM alive.
        timer.setDaemon(true);
        timer.start();

        Logger.info("[ScreenGateway] server started, waiting client sessionId=" + sessionId + " scid=" + scid);
    }

    public synchronized void stop(String reason) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // closed is already true here, so ingestChunk and the ingest loop treat later events as
        // shutdown instead of failures.
        state = 5;
        Logger.info("[ScreenGateway] stop sessionId=" + sessionId + " reason=" + reason);
        if (bridge != null) {
            bridge.close();
        }
        // The sender and ingest listener go down before the pipe closes, so the ingest thread
        // stops producing chunks for it.
        stopP2pSender(p2pSender);
        closeVideoIngest(videoIngest);
        if (pipeOut != null) {
            try {
                pipeOut.close();
            } catch (Throwable ignored) {
            }
        }

        if (localSocket != null) {
            try {
                localSocket.close();
            } catch (Throwable ignored) {
            }
        }
        if (clientSocket != null) {
            try {
                if (clientSocket.isOpen()) {
                    clientSocket.close();
                }
            } catch (Throwable ignored) {
            }
        }
        // The server process is stopped before the host removes the session.
        serverSession.stop();
        state = 1;
        host.removeSession(this, reason);
    }
}
