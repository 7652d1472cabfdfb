package app.screen;

import com.valvivik.scrcpy.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoIngest {
    public ServerSocket serverSocket;
    public Thread ingestThread;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final String sessionId;
    public final String mode;
    public final String token;
    public final ScreenGatewaySession gateway;

    public VideoIngest(String sessionId, String mode, String token, ScreenGatewaySession gateway) {
        // Nulls become empty strings; an empty token then makes start throw before binding.
        this.sessionId = sessionId == null ? "" : sessionId;
        this.mode = mode;
        this.token = token == null ? "" : token;
        this.gateway = gateway;
    }

    public void fail(String code, String message, Throwable error) {
        Logger.warn("[ScreenVideoIngest] fatal code=" + code + " sessionId=" + sessionId + " mode=" + mode + " message=" + message, error);
        gateway.failIngest(code, message, error);
    }

    public void logMetrics(IngestStats stats, String reason) {
        long now = System.currentTimeMillis();
        // Elapsed time is at least 1 ms, so the rate never divides by zero, and idleMs is -1
        // before any chunk. Example: 10,485,760 bytes in 5,000 ms gives 10485760 × 1000 / 5000 /
        // 1048576 = 2.00 MB/s.
        long elapsedMs = stats.startTime <= 0 ? 0 : Math.max(1, now - stats.startTime);
        long idleMs = stats.lastChunkTime <= 0 ? -1 : Math.max(0, now - stats.lastChunkTime);
        double mbPerSec = elapsedMs <= 0 ? 0 : (double) stats.byteCount * 1000.0d / (double) elapsedMs / 1024.0d / 1024.0d;
        Logger.info(String.format(Locale.US,
                "[ScreenVideoIngest] metrics reason=%s sessionId=%s mode=%s chunks=%d bytes=%d avg=%.2fMB/s idleMs=%d lastChunkBytes=%d",
                reason,
                sessionId,
                mode,
                stats.chunkCount,
                stats.byteCount,
                mbPerSec,
                idleMs,
                stats.lastChunkBytes));
        // Resetting lastLogTime makes the periodic check in acceptLoop count 5 s from this log.
        stats.lastLogTime = now;
    }

    public void start() throws IOException {
        if (token.length() == 0) {
            throw new IOException("SCRCPY_VIDEO_INGEST_TOKEN_MISSING: token 为空");
        }
        // Port 0 picks a free port; backlog 1 and the loopback address admit only one local
        // connection attempt at a time.
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ingestThread = new Thread(this::acceptLoop, "ScreenVideoIngest-" + sessionId);
        ingestThread.setDaemon(true);
        ingestThread.start();
        Logger.info("[ScreenVideoIngest] 已启动 sessionId=" + sessionId + " mode=" + mode + " port=" + (serverSocket == null ? 0 : serverSocket.getLocalPort()) + " fallbackAllowed=false");
    }

    public void validateHeader(DataInputStream input) throws IOException {
        // All five fields are read before any check: two ints, then three readUTF strings, each
        // with a 2-byte length prefix.
        int magic = input.readInt();
        int version = input.readInt();
        String actualSessionId = input.readUTF();
        String actualMode = input.readUTF();
        String actualToken = input.readUTF();
        // "MSVI"
        if (magic != 0x4D535649 || version != 1) {
            throw new IOException("SCRCPY_VIDEO_INGEST_PROTOCOL_MISMATCH: magic=" + magic + ", version=" + version);
        }
        if (!sessionId.equals(actualSessionId)) {
            throw new IOException("SCRCPY_VIDEO_INGEST_SESSION_MISMATCH: expected=" + sessionId + ", actual=" + actualSessionId);
        }
        if (!mode.equals(actualMode)) {
            throw new IOException("SCRCPY_VIDEO_INGEST_MODE_MISMATCH: expected=" + mode + ", actual=" + actualMode);
        }
        if (!token.equals(actualToken)) {
            throw new IOException("SCRCPY_VIDEO_INGEST_TOKEN_INVALID");
        }
    }

    /**
     * Takes the one connection the screen server makes, checks its MSVI header, then hands every
     * chunk to the session until EOF or close. Metrics are logged every 5 s and at the end.
     */
    public void acceptLoop() {
        IngestStats stats = new IngestStats();
        Socket socket = null;
        try {
            socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            try {
                validateHeader(input);
            } catch (IOException headerError) {
                String message = String.valueOf(headerError.getMessage());
                // The code is the text before the first colon, e.g.
                // SCRCPY_VIDEO_INGEST_MODE_MISMATCH; the token message has no colon and is used
                // whole, and a null message becomes "null".
                int colon = message.indexOf(':');
                fail(colon > 0 ? message.substring(0, colon) : message, message, headerError);
                // No video is read from a rejected connection; finally still closes the socket.
                return;
            }
            Logger.info("[ScreenVideoIngest] 已接入 sessionId=" + sessionId + " mode=" + mode + " remote=" + socket.getRemoteSocketAddress());
            byte[] buffer = new byte[64 * 1024];
            while (!closed.get()) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                long now = System.currentTimeMillis();
                stats.chunkCount++;
                stats.byteCount += read;
                stats.lastChunkBytes = read;
                stats.lastChunkTime = now;
                // The read buffer is reused, and the session may keep the chunk buffered, so each
                // chunk gets its own array.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                gateway.ingestChunk(chunk);
                // Checked only when a chunk arrives, so an idle stream logs nothing until data or
                // EOF.
                if (now - stats.lastLogTime >= 5000L) {
                    logMetrics(stats, "periodic");
                }
            }
            logMetrics(stats, "eof");
            // EOF while not closed counts as a failure, because the server ended the video stream.
            if (!closed.get()) {
                fail("REMOTE_VIDEO_INGEST_FAILED", "scrcpy server 视频 ingest 连接已结束", null);
            }
        } catch (Throwable t) {
            // After close, errors such as the one from the closed listener are expected and
            // reported neither as metrics nor as failure.
            if (!closed.get()) {
                logMetrics(stats, "error");
                fail("REMOTE_VIDEO_INGEST_FAILED", "视频 ingest 读取异常: " + t.getMessage(), t);
            }
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
