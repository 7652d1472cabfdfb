/*
 * Serves downloads of files on this device in chunks. "remoteFileInfo" returns a file's size, the
 * chunk size and a token built from the file and its storage root. "remoteFileChunk" queues a
 * random-access read at path+offset on a small shared pool and answers with a binary frame, not a
 * JSON reply. "remoteFileCancel" records a cancellation key, which the read checks before it
 * resolves the file, before it reads and before it sends. Each request path is canonicalized and
 * checked against the allowed roots before use. The executor and the cancellation map are static,
 * so all handler instances share them.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.gateway.GatewayUtils;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.net.ScrcpyUtils;
import storage.StorageRoot;
import storage.StorageRootProvider;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * 中心设备远程文件下载 handler。
 * 分片按 path+offset 随机读取。
 */
public class RemoteFileDownloadHandler implements MessageHandler {

    private static final String TAG = "RemoteFileDownloadHandler";
    /**
     * Caps each chunk at 1 MiB; this value is also reported to the client as chunkSize by
     * handleInfo.
     */
    private static final int MAX_CHUNK_SIZE = 1024 * 1024;
    private static final int MAX_PARALLEL_READS = 4;
    private static final int MAX_QUEUED_READS = 32;
    private static final AtomicInteger WORKER_ID = new AtomicInteger(0);
    /**
     * Fixed pool of 4 threads with a 32-slot queue: with 4 reads running and 32 waiting, the 37th
     * submission is refused by AbortPolicy, and handleChunk turns that into a BUSY frame.
     */
    private static final ThreadPoolExecutor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(
            MAX_PARALLEL_READS,
            MAX_PARALLEL_READS,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(MAX_QUEUED_READS),
            r -> {
                Thread thread = new Thread(r, "RemoteFileDownload-" + WORKER_ID.incrementAndGet());
                // Daemon threads, so pending chunk reads do not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Maps owner:requestId to the time the cancel was marked; handleCancel prunes entries older
     * than 60 s.
     */
    private static final ConcurrentHashMap<String, Long> CANCELLED_REQUESTS = new ConcurrentHashMap<>();

    // 下载路径白名单（只允许访问这些根目录）。
    private static final String[] DOWNLOAD_PATH_WHITELIST = {
            "/data/app"
    };

    /**
     * 检查是否允许下载指定路径：只有共享目录、设备 valvivik 目录、
     * 或受控下载白名单内的文件可以被下载。
     */
    private boolean isDownloadPathAllowed(File file) {
        try {
            // The canonical path resolves ".." and symlinks, so every check below tests where the
            // file really is, not the spelling of the request.
            String canonicalPath = file.getCanonicalPath();
            if (SharedFilePathPolicy.isAllowed(canonicalPath)) {
                return true; // 设备共享目录始终可下载
            }
            if (ScrcpyUtils.isUnderDirectory(
                    new File(RuntimePaths.get().getDeviceValvivikDir()).getCanonicalPath(), canonicalPath)) {
                return true; // 设备 valvivik 目录始终可下载
            }
            for (String allow : DOWNLOAD_PATH_WHITELIST) {
                if (ScrcpyUtils.isUnderDirectory(allow, canonicalPath)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while resolving paths denies access, because execution falls through to
            // return false.
            app.util.GatewayUtils.logWarnException(e, new StringBuilder("RemoteFileDownloadHandler 下载路径校验失败: "));
        }
        return false;
    }

    @Override
    public void handle(MessageContext context) {
        String type = context.type;
        if ("remoteFileInfo".equals(type)) {
            handleInfo(context);
        } else if ("remoteFileChunk".equals(type)) {
            handleChunk(context);
        } else if ("remoteFileCancel".equals(type)) {
            handleCancel(context);
        } else if ("remoteFileClose".equals(type)) {
            handleClose(context);
        } else {
            context.replyError(null, "未知远程文件下载消息: " + type);
        }
    }

    private void handleInfo(MessageContext context) {
        JSONObject request = context.request;
        try {
            File file = resolveDownloadFile(request.optString("path", ""));
            JSONObject response = new JSONObject();
            response.put("path", file.getAbsolutePath());
            response.put("fileName", file.getName());
            response.put("size", file.length());
            response.put("chunkSize", MAX_CHUNK_SIZE);
            response.put("modifiedTime", file.lastModified());
            // The client can send this token back with each chunk request; handleChunkAsync
            // rejects the chunk with file_changed if it no longer matches.
            response.put("fileToken", fileToken(file));
            StorageRoot root = findStorageRoot(file);
            if (root != null) {
                response.put("storageInstanceToken", root.instanceToken());
            }
            context.replySuccess(response);
        } catch (Exception e) {
            Logger.warn(TAG + " 获取文件信息失败: " + e.getMessage());
            context.replyError(null, e.getMessage());
        }
    }

    private void handleChunk(MessageContext context) {
        JSONObject request = context.request;
        String requestId = request.optString("requestId", "");
        if (requestId == null || requestId.length() == 0) {
            context.replyError("INVALID_REQUEST", "requestId 参数缺失");
            return;
        }
        // Keys are scoped per connection owner, so two clients using the same requestId cannot
        // cancel each other's reads.
        String cancelKey = cancellationKey(ownerKey(context), requestId);
        if (requestId.length() > 0) {
            // Clears any earlier mark for this key before queuing, so only a cancel that arrives
            // after this point can stop the new read.
            CANCELLED_REQUESTS.remove(cancelKey);
        }
        try {
            DOWNLOAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    handleChunkAsync(context, request, requestId, cancelKey);
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.warn(TAG + " 分片读取队列已满 requestId=" + requestId);
            // Status 2 tells the client the queue was full; the result is sent as a frame because
            // chunk results are always binary.
            byte[] frame = buildErrorFrame((byte) 2, requestId, "BUSY");
            context.connection.sendBinary(frame);
        }
    }

    private void handleChunkAsync(MessageContext context, JSONObject request, String requestId,
            String cancelKey) {
        try {
            // First of three cancellation checks (before resolving, before reading, before
            // sending), which skip as much work as possible once a cancel is marked.
            if (isCancelled(cancelKey)) {
                Logger.debug(TAG + " 分片读取已取消，跳过 requestId=" + requestId);
                return;
            }
            File file = resolveDownloadFile(request.optString("path", ""));
            long fileSize = file.length();
            long offset = request.optLong("offset", 0L);
            int requestedLength = request.optInt("length", MAX_CHUNK_SIZE);
            String runtimeFileToken = fileToken(file);
            String requestedToken = request.optString("fileToken", "");
            // An empty or absent fileToken skips the change check; any other value must equal the
            // token computed now.
            if (requestedToken != null && requestedToken.length() > 0
                    && !requestedToken.equals(runtimeFileToken)) {
                throw new IllegalStateException("file_changed");
            }
            // An empty file always fails here, because offset 0 is not below size 0.
            if (offset < 0 || offset >= fileSize) {
                throw new IllegalArgumentException("offset 越界: " + offset);
            }
            // Clamps the length to 1..MAX_CHUNK_SIZE, then to the bytes left. Example: size
            // 2,500,000, offset 2,097,152, default length 1,048,576 gives min(1,048,576, 402,848)
            // = 402,848. A zero or negative length becomes 1. The int cast cannot overflow because
            // the result is at most 1 MiB.
            int expectedLength = (int) Math.min(
                    Math.max(1, Math.min(MAX_CHUNK_SIZE, requestedLength)),
                    fileSize - offset);
            if (isCancelled(cancelKey)) {
                Logger.debug(TAG + " 分片读取前已取消 requestId=" + requestId
                        + " offset=" + offset
                        + " length=" + expectedLength);
                return;
            }
            byte[] data = new byte[expectedLength];
            int readCount;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(offset);
                // A single read may return fewer bytes than requested, or -1 if the file shrank
                // past offset; both cases are handled below.
                readCount = raf.read(data);
            }
            if (isCancelled(cancelKey)) {
                Logger.debug(TAG + " 分片读取后已取消，不发送 requestId=" + requestId
                        + " offset=" + offset
                        + " length=" + expectedLength);
                return;
            }
            if (readCount < 0) {
                throw new IllegalStateException("读取文件分片失败");
            }
            if (readCount != expectedLength) {
                // Trims to the bytes actually read, so the frame's dataLen matches its payload.
                byte[] trimmed = new byte[readCount];
                System.arraycopy(data, 0, trimmed, 0, readCount);
                data = trimmed;
            }

            byte[] frame = buildChunkFrame(requestId, offset, fileSize, runtimeFileToken, data);
            context.connection.sendBinary(frame);
            Logger.debug(TAG + " 已发送分片 requestId=" + requestId
                    + " offset=" + offset
                    + " bytes=" + data.length
                    + " token=" + runtimeFileToken);
        } catch (Exception e) {
            Logger.warn(TAG + " 读取分片失败 requestId=" + requestId + ": " + e.getMessage());
            // Status 1 carries the exception message as UTF-8 data; buildErrorFrame substitutes a
            // default text when the message is null.
            byte[] frame = buildErrorFrame((byte) 1, requestId, e.getMessage());
            context.connection.sendBinary(frame);
        } finally {
            // 无论成功/失败/取消，都清除该请求的取消标记。
            CANCELLED_REQUESTS.remove(cancelKey);
        }
    }

    private void handleCancel(MessageContext context) {
        JSONObject request = context.request;
        String targetRequestId = request.optString("targetRequestId", "");
        if (targetRequestId == null || targetRequestId.length() == 0) {
            context.replyError("INVALID_REQUEST", "targetRequestId 参数缺失");
            return;
        }
        String cancelKey = cancellationKey(ownerKey(context), targetRequestId);
        // Existence of the target request is not checked; a mark for an id never requested stays
        // until it is pruned or a chunk request with that id clears it.
        CANCELLED_REQUESTS.put(cancelKey, System.currentTimeMillis());
        // Pruning runs only here, so the map shrinks only when cancels arrive.
        cleanupCancelledRequests();
        Logger.debug(TAG + " 已标记取消远程文件分片 targetRequestId=" + targetRequestId
                + " reason=" + request.optString("reason", ""));
        context.replySuccess(new JSONObject());
    }

    private void handleClose(MessageContext context) {
        JSONObject request = context.request;
        // Only logs and acknowledges: no per-file state is held between chunks, since each chunk
        // reopens the file.
        Logger.debug(TAG + " 收到远程文件 close fileToken="
                + request.optString("fileToken", ""));
        context.replySuccess(new JSONObject());
    }

    private File resolveDownloadFile(String path) throws IOException {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("path 参数缺失");
        }
        // Canonicalizes before the allow check, so the check and the later read use the same
        // resolved file.
        File file = new File(path).getCanonicalFile();
        if (!isDownloadPathAllowed(file)) {
            throw new SecurityException("不允许下载该路径: " + path);
        }
        // Directories and missing paths are rejected after the allow check, so a denied path
        // reports SecurityException even if it does not exist.
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("文件不存在: " + path);
        }
        return file;
    }

    private String fileToken(File file) throws IOException {
        StorageRoot root = findStorageRoot(file);
        // Files under no storage root get the fixed "legacy" instance, so their token still
        // depends on the file itself.
        String storageInstanceToken = root == null ? "legacy" : root.instanceToken();
        return ScrcpyUtils.buildFileCacheKey(file, storageInstanceToken);
    }

    private StorageRoot findStorageRoot(File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        // Returns the first root in snapshot order that contains the file; with nested roots, that
        // order decides which one wins.
        for (StorageRoot root : StorageRootProvider.INSTANCE.currentSnapshot().roots) {
            if (ScrcpyUtils.isUnderDirectory(root.canonicalPath, canonicalPath)) {
                return root;
            }
        }
        return null;
    }

    private byte[] buildChunkFrame(String requestId, long offset, long totalSize,
            String fileToken, byte[] data) {
        return buildFrame((byte) 0, requestId, offset, totalSize,
                fileToken, data);
    }

    private byte[] buildErrorFrame(byte status, String requestId, String message) {
        String normalizedMessage = message == null ? "读取文件分片失败" : message;
        // Error frames carry zero offset and size, an empty token, and the message as the data
        // payload.
        return buildFrame(status, requestId, 0L, 0L, "",
                normalizedMessage.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 二进制帧格式：
     * [0x01]['0'][status][requestIdLen(2)][requestId][offset(8)][totalSize(8)][tokenLen(2)][token][dataLen(4)][data]
     */
    private byte[] buildFrame(byte status, String requestId, long offset, long totalSize,
            String fileToken, byte[] data) {
        byte[] requestIdBytes = requestId == null ? new byte[0] : requestId.getBytes(StandardCharsets.UTF_8);
        byte[] tokenBytes = fileToken == null ? new byte[0] : fileToken.getBytes(StandardCharsets.UTF_8);
        byte[] payload = data == null ? new byte[0] : data;
        // Fixed header bytes total 27 (marker, '0', status, two length bytes, 8+8 for offset and
        // size, 2 for token length, 4 for data length). Example: requestId "r1", a 10-byte token
        // and 100 data bytes give 27+2+10+100 = 139.
        int length = 5 + requestIdBytes.length + 8 + 8 + 2 + tokenBytes.length + 4 + payload.length;
        byte[] frame = new byte[length];
        int pos = 0;
        frame[pos++] = 0x01;
        frame[pos++] = '0';
        frame[pos++] = status;
        // Length prefixes are big-endian, and only the low 16 bits of the length are written.
        frame[pos++] = (byte) ((requestIdBytes.length >> 8) & 0xFF);
        frame[pos++] = (byte) (requestIdBytes.length & 0xFF);
        System.arraycopy(requestIdBytes, 0, frame, pos, requestIdBytes.length);
        pos += requestIdBytes.length;
        pos = writeLong(frame, pos, offset);
        pos = writeLong(frame, pos, totalSize);
        frame[pos++] = (byte) ((tokenBytes.length >> 8) & 0xFF);
        frame[pos++] = (byte) (tokenBytes.length & 0xFF);
        System.arraycopy(tokenBytes, 0, frame, pos, tokenBytes.length);
        pos += tokenBytes.length;
        pos = writeInt(frame, pos, payload.length);
        System.arraycopy(payload, 0, frame, pos, payload.length);
        return frame;
    }

    private int writeLong(byte[] frame, int pos, long value) {
        // Writes big-endian, most significant byte first, and returns the next free index so the
        // calls can be chained.
        for (int i = 56; i >= 0; i -= 8) {
            frame[pos++] = (byte) ((value >> i) & 0xFF);
        }
        return pos;
    }

    private int writeInt(byte[] frame, int pos, int value) {
        frame[pos++] = (byte) ((value >> 24) & 0xFF);
        frame[pos++] = (byte) ((value >> 16) & 0xFF);
        frame[pos++] = (byte) ((value >> 8) & 0xFF);
        frame[pos++] = (byte) (value & 0xFF);
        return pos;
    }

    private String ownerKey(MessageContext context) {
        // Uses the identity hash of the owner, or of the connection when there is no owner; the
        // prefixes keep the two kinds of key apart.
        Object owner = context.owner;
        if (owner == null) {
            return "sender-" + System.identityHashCode(context.connection);
        }
        return "connection-" + System.identityHashCode(owner);
    }

    private String cancellationKey(String ownerKey, String requestId) {
        return ownerKey + ":" + requestId;
    }

    private void cleanupCancelledRequests() {
        // Cancel marks older than 60 seconds count as stale and are removed.
        long expireBoundary = System.currentTimeMillis() - 60_000L;
        GatewayUtils.removeMatchingFromSet(CANCELLED_REQUESTS.entrySet(),
                entry -> entry.getValue() < expireBoundary);
    }

    private boolean isCancelled(String cancelKey) {
        return cancelKey != null && CANCELLED_REQUESTS.containsKey(cancelKey);
    }
}
