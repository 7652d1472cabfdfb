/*
 * Receives a file over a binary channel as a START frame followed by numbered CHUNK frames, writes
 * the bytes in order to disk, and answers with ACK and COMPLETE frames. One upload per instance is
 * active at a time, held in mutable fields: handleStartFrame fills them and opens the stream,
 * handleChunkFrame appends to it, and cleanupIncompleteFile closes the stream, deletes the partial
 * file and resets the fields. If the START extension yields a valid UploadIdentity, the upload
 * goes to a guarded target directory through a staging file. Each step is recorded in
 * UploadJournal and the file is then published without overwriting. Without one, the bytes go
 * straight to a fixed directory under the requested name.
 */
package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import app.track.UploadIdentity;
import app.track.UploadJournal;
import com.valvivik.scrcpy.filetask.FileTaskSpec;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.NoClobberPublisher;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.dispatch.ClientChannel;

/**
 * 文件上传处理器
 * 处理通过 WebSocket 二进制通道接收的文件上传请求
 * 
 * 二进制帧协议 v1：
 * [Magic(1B)=0x01][Type(1B)][Payload...]
 * 
 * Type:
 *   0x10 UPLOAD_START
 *   0x11 UPLOAD_CHUNK
 *   0x12 UPLOAD_ACK
 *   0x13 UPLOAD_COMPLETE
 *   0x14 UPLOAD_CANCEL
 */
public class FileUploadHandler {
    private static final String TAG = "FileUploadHandler";
    /**
     * Used only for uploads whose identity is not valid.
     */
    private static final String SAVE_DIR = "/sdcard/Download/valvivik";
    // ACK 批量大小：累积接收到多少分片后发送一次 ACK
    private static final int ACK_BATCH_SIZE = 3;
    
    // 当前上传状态
    private FileOutputStream outputStream;
    /**
     * Resolved during START and reused as the publish destination when the last chunk arrives.
     */
    private File currentTargetDirectory;
    private File currentFile;
    private String currentFilename;
    private long totalSize;
    private int totalChunks;
    /**
     * Doubles as the next expected chunk index, because chunks must arrive strictly in order.
     */
    private int receivedChunks;
    /**
     * Set by a cancel frame or when START answered from a finished journal entry; only a
     * successful START clears it.
     */
    private volatile boolean isCancelled = false;
    /**
     * An empty identity means the legacy path, with no journal writes.
     */
    private UploadIdentity currentRequestContext = UploadIdentity.empty();
    
    /**
     * 处理二进制帧
     * 
     * @param socket 二进制通道
     * @param frame 二进制帧数据
     */
    public void handleBinaryFrame(ClientChannel socket, byte[] frame) {
        // Malformed or foreign-version frames are dropped with a log line and no reply.
        if (frame == null || frame.length < 2) {
            Logger.warn("FileUploadHandler: 帧数据无效");
            return;
        }
        
        byte magic = frame[0];
        byte type = frame[1];
        
        if (magic != 0x01) {
            Logger.warn("FileUploadHandler: 不支持的帧版本: " + magic);
            return;
        }
        
        // Outgoing types such as ACK and COMPLETE are not handled when received, so they fall to
        // the debug log.
        switch (type) {
            case 0x10: // UPLOAD_START
                handleStartFrame(socket, frame);
                break;
            case 0x11: // UPLOAD_CHUNK
                handleChunkFrame(socket, frame);
                break;
            case 0x14: // UPLOAD_CANCEL
                handleCancelFrame(socket);
                break;
            default:
                Logger.debug("FileUploadHandler: 非文件上传帧类型: " + type);
                break;
        }
    }
    
    /**
     * 处理 UPLOAD_START 帧
     */
    private void handleStartFrame(ClientChannel socket, byte[] frame) {
        // A second START while a stream is open is refused before any field is touched, so the
        // running upload keeps its identity and counters.
        if (outputStream != null) {
            sendCompleteFrame(socket, false, "", "UPLOAD_BUSY: 已有上传正在接收");
            return;
        }
        currentRequestContext = UploadIdentity.empty();
        try {
            // 解析 UPLOAD_START 数据
            // [NameLen(2B)][Name(UTF-8)][TotalSize(8B)][TotalChunks(4B)]
            // 可选：[ExtensionLen(2B)][ExtensionJSON(UTF-8)]
            if (frame == null || frame.length < 16) {
                throw new IllegalArgumentException("INVALID_UPLOAD_HEADER");
            }
            int offset = 2;  // 跳过 Magic 和 Type
            
            // Filename Length (2 bytes)
            int nameLength = ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
            offset += 2;
            // The name must be 1 to 255 bytes, and the frame must also hold the 8-byte size and
            // the 4-byte chunk count that follow it.
            if (nameLength <= 0 || nameLength > 255
                    || frame.length < offset + nameLength + 8 + 4) {
                throw new IllegalArgumentException("INVALID_FILENAME");
            }
            
            // Filename (UTF-8)
            currentFilename = new String(frame, offset, nameLength, StandardCharsets.UTF_8);
            offset += nameLength;
            
            // 路径安全性检查
            if (!isSafeFilename(currentFilename)) {
                Logger.error("FileUploadHandler: 非法文件名: " + currentFilename);
                sendCompleteFrame(socket, false, "", "非法文件名");
                return;
            }
            
            // Total Size (8 bytes, unsigned)
            totalSize = 0;
            // Big-endian 64-bit read; bytes 00 00 00 00 00 00 01 00 give 256, and a set top bit
            // gives a negative value that the size check rejects.
            for (int i = 0; i < 8; i++) {
                totalSize = (totalSize << 8) | (frame[offset + i] & 0xFF);
            }
            offset += 8;
            
            // Total Chunks (4 bytes)
            totalChunks = ((frame[offset] & 0xFF) << 24) |
                         ((frame[offset + 1] & 0xFF) << 16) |
                         ((frame[offset + 2] & 0xFF) << 8) |
                         (frame[offset + 3] & 0xFF);
            offset += 4;

            if (totalSize <= 0) {
                throw new IllegalArgumentException("EMPTY_FILE_UNSUPPORTED");
            }
            // Exactly 2 GiB is still accepted; one byte more is rejected.
            if (totalSize > 2147483648L) {
                throw new IllegalArgumentException("FILE_TOO_LARGE");
            }
            if (totalChunks <= 0) {
                throw new IllegalArgumentException("INVALID_CHUNK_COUNT");
            }

            // If at least two bytes remain, they are a length, and the JSON must fill the rest of
            // the frame exactly; otherwise no trailing bytes are allowed, so a single stray byte
            // fails.
            if (frame.length >= offset + 2) {
                int extLength = ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
                offset += 2;
                if (extLength <= 0 || frame.length != offset + extLength) {
                    throw new IllegalArgumentException("INVALID_UPLOAD_EXTENSION");
                }
                currentRequestContext = UploadIdentity.fromJson(new JSONObject(
                        new String(frame, offset, extLength, StandardCharsets.UTF_8)));
                // Every policy must be known, and any policy other than "legacy" also needs a
                // complete identity.
                if (!currentRequestContext.hasKnownPolicy()) {
                    throw new IllegalArgumentException("UNSUPPORTED_CONFLICT_POLICY");
                }
                if (!"legacy".equals(currentRequestContext.conflictPolicy)
                        && !currentRequestContext.isValid()) {
                    throw new IllegalArgumentException("INVALID_UPLOAD_IDENTITY");
                }
            } else if (frame.length != offset) {
                throw new IllegalArgumentException("INVALID_UPLOAD_EXTENSION");
            }

            final File directory;
            // A valid identity resolves its target through the storage guard (root, instance
            // token, generation); every other upload uses SAVE_DIR.
            if (currentRequestContext.isValid()) {
                if (currentRequestContext.targetDir.isEmpty()) {
                    throw new IllegalArgumentException("INVALID_TARGET_DIR");
                }
                directory = SharedFilePathPolicy.resolveGuarded(
                        currentRequestContext.targetDir,
                        true,
                        currentRequestContext.storageRootId,
                        currentRequestContext.storageInstanceToken,
                        currentRequestContext.storageGeneration).file;
                // An existing journal entry for the same identity means a retry. If that entry is
                // still running, the identity is cleared before throwing, so the catch does not
                // mark the other upload failed. If it is finished, its recorded outcome is
                // replayed as the COMPLETE frame.
                JSONObject existing = UploadJournal.instance.getEntry(currentRequestContext);
                if (existing != null) {
                    if (!existing.optBoolean("terminal", false)) {
                        currentRequestContext = UploadIdentity.empty();
                        throw new IllegalStateException("UPLOAD_BUSY");
                    }
                    sendCompleteFrame(socket, existing.optBoolean("ok", false),
                            existing.optString("savedPath", ""),
                            existing.optString("errorCode", "") + ": " + existing.optString("message", ""));
                    // No stream is opened on a replay, so this flag makes any chunks that follow
                    // be dropped quietly.
                    isCancelled = true;
                    return;
                }
            } else {
                directory = new File(SAVE_DIR);
            }
            
            // 创建上传目录
            if (!directory.exists()) {
                directory.mkdirs();
            }
            currentTargetDirectory = directory;
            if (currentRequestContext.isValid()) {
                // A usable-space reading of 0 skips the check; for example, 500 bytes free with
                // totalSize 1000 fails.
                long free = directory.getUsableSpace();
                if (free > 0 && free < totalSize) {
                    throw new IllegalStateException("INSUFFICIENT_SPACE");
                }
                UploadJournal.instance.cleanOrphans(directory);
            }

            // Journaled uploads write to a staging file and publish later; legacy uploads write
            // straight to the final name.
            currentFile = currentRequestContext.isValid()
                    ? UploadJournal.instance.createStagingFile(directory, currentRequestContext)
                    : new File(directory, currentFilename);
            if (currentRequestContext.isValid()) {
                UploadJournal.instance.markReceiving(
                        currentRequestContext,
                        currentFile,
                        "websocket",
                        currentFilename,
                        totalSize
                );
            }
            // The false append flag truncates any existing file at that path.
            outputStream = new FileOutputStream(currentFile, false);
            // Counters and the cancel flag are reset only after the stream opened, so a failed
            // START leaves the previous cancel state in place.
            receivedChunks = 0;
            isCancelled = false;
            
            Logger.info("FileUploadHandler: 开始接收文件: " + currentFilename + 
                       ", 大小: " + totalSize + ", 分片数: " + totalChunks);
            
        } catch (Exception e) {
            // Any START failure is recorded in the journal if there is an identity, and any
            // partial file is removed before the failure COMPLETE frame is sent.
            GatewayUtils.logError(e, new StringBuilder("FileUploadHandler: 处理 START 帧失败: "));
            if (currentRequestContext.isValid()) {
                UploadJournal.instance.markFailed(currentRequestContext,
                        uploadErrorCode(e), String.valueOf(e.getMessage()));
            }
            cleanupIncompleteFile();
            sendCompleteFrame(socket, false, "", "初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理 UPLOAD_CHUNK 帧
     */
    private void handleChunkFrame(ClientChannel socket, byte[] frame) {
        // After a cancel or a replayed result, chunks are ignored without an ACK.
        if (isCancelled) {
            Logger.debug("FileUploadHandler: 上传已取消，忽略分片");
            return;
        }
        
        try {
            // [ChunkIndex(4B)][DataLength(4B)][Data(N bytes)]
            if (frame == null || frame.length < 10) {
                throw new IllegalArgumentException("INVALID_CHUNK_HEADER");
            }
            int offset = 2;

            // ChunkIndex (4 bytes)
            int chunkIndex = ((frame[offset] & 0xFF) << 24) |
                            ((frame[offset + 1] & 0xFF) << 16) |
                            ((frame[offset + 2] & 0xFF) << 8) |
                            (frame[offset + 3] & 0xFF);
            offset += 4;

            // DataLength (4 bytes)
            int dataLength = ((frame[offset] & 0xFF) << 24) |
                            ((frame[offset + 1] & 0xFF) << 16) |
                            ((frame[offset + 2] & 0xFF) << 8) |
                            (frame[offset + 3] & 0xFF);
            offset += 4;
            // Only the next index is accepted; after chunks 0 and 1, receivedChunks is 2, so a
            // duplicate 1 or an early 3 aborts the whole upload.
            if (chunkIndex != receivedChunks || chunkIndex < 0
                    || chunkIndex >= totalChunks) {
                throw new IllegalArgumentException("INVALID_CHUNK_INDEX");
            }
            // The declared length must equal exactly the bytes left in the frame.
            if (dataLength <= 0 || dataLength != frame.length - offset) {
                throw new IllegalArgumentException("INVALID_CHUNK_LENGTH");
            }
            // The file length on disk counts the bytes written so far; with totalSize 100 and 90
            // written, a 20-byte chunk is rejected.
            if (currentFile != null
                    && currentFile.length() + dataLength > totalSize) {
                throw new IllegalArgumentException("UPLOAD_SIZE_MISMATCH");
            }

            // 写入文件
            if (outputStream != null) {
                outputStream.write(frame, offset, dataLength);
                receivedChunks++;
                
                Logger.debug("FileUploadHandler: 收到分片 " + chunkIndex + "/" + totalChunks);

                // 检查是否接收完成
                if (receivedChunks >= totalChunks) {
                    // Data is flushed and synced to storage before close, so the staged bytes are
                    // durable before they are marked verified and published.
                    outputStream.flush();
                    outputStream.getFD().sync();
                    outputStream.close();
                    outputStream = null;
                    String savedName = currentFile != null ? currentFile.getAbsolutePath() : "";
                    if (currentRequestContext.isValid()) {
                        if (currentFile == null
                                || currentFile.length() != totalSize) {
                            throw new IllegalStateException("UPLOAD_SIZE_MISMATCH");
                        }
                        UploadJournal.instance.markStaged(
                                currentRequestContext, currentFile, "verified");
                        // The target is re-checked just before publishing; the result is
                        // discarded, and a changed storage instance throws into the catch.
                        SharedFilePathPolicy.resolveGuarded(
                                currentRequestContext.targetDir, true,
                                currentRequestContext.storageRootId,
                                currentRequestContext.storageInstanceToken,
                                currentRequestContext.storageGeneration);
                        UploadJournal.instance.markStaged(
                                currentRequestContext, currentFile, "publishing");
                        // Captured in final locals so the publish callback can use them.
                        final UploadIdentity committedIdentity =
                                currentRequestContext;
                        final File stagedFile = currentFile;
                        final String originalFilename = currentFilename;
                        // Rename on conflict is allowed only for the auto_rename policy; the
                        // callback receives the chosen final file and records it with
                        // markPublishing.
                        FileTaskSpec committed = FileTaskUtils.publishNoClobber(
                                currentFile, currentTargetDirectory, currentFilename,
                                "auto_rename".equals(currentRequestContext.conflictPolicy),
                                finalFile -> UploadJournal.instance.markPublishing(
                                        committedIdentity, stagedFile,
                                        originalFilename, finalFile));
                        savedName = committed.file.getAbsolutePath();
                        // The last argument is true when the published name differs from the
                        // requested one, meaning it was renamed.
                        UploadJournal.instance.markSucceeded(
                                currentRequestContext,
                                savedName,
                                !currentFilename.equals(committed.file.getName())
                        );
                    }
                    Logger.info("FileUploadHandler: 文件接收完成: " + savedName);
                    sendCompleteFrame(socket, true, savedName,
                                    "上传成功");
                    // Clearing currentFile stops a later cleanup from deleting the finished file.
                    currentFile = null;
                } else {
                    // 累积 ACK：每 ACK_BATCH_SIZE 个分片发送一次 ACK
                    sendCumulativeAckIfNeeded(socket, chunkIndex);
                }
            } else {
                // No stream means no successful START; a failed ACK is sent, but the state is not
                // reset.
                Logger.error("FileUploadHandler: 输出流未初始化");
                sendAckFrame(socket, chunkIndex, false, "输出流未初始化");
            }
            
        } catch (Exception e) {
            // Any chunk error aborts the upload: the journal is marked failed, the partial or
            // staging file is deleted, and an ACK with index -1 reports the message.
            GatewayUtils.logError(e, new StringBuilder("FileUploadHandler: 处理 CHUNK 帧失败: "));
            if (currentRequestContext.isValid()) {
                String errorCode = uploadErrorCode(e);
                UploadJournal.instance.markFailed(currentRequestContext, errorCode, e.getMessage());
            }
            cleanupIncompleteFile();
            sendAckFrame(socket, -1, false, e.getMessage());
        }
    }
    
    /**
     * 处理 UPLOAD_CANCEL 帧
     */
    private void handleCancelFrame(ClientChannel socket) {
        Logger.info("FileUploadHandler: 收到取消上传请求");
        // The flag stays set until the next successful START, so late chunks are dropped.
        isCancelled = true;
        if (currentRequestContext.isValid()) {
            UploadJournal.instance.markFailed(currentRequestContext,
                    "UPLOAD_CANCELLED", "用户取消上传");
        }
        cleanupIncompleteFile();
    }
    
    /**
     * 发送 UPLOAD_ACK 帧
     */
    private void sendAckFrame(ClientChannel socket, int chunkIndex, boolean success, String errorMsg) {
        // The ACK layout is magic, type, 4-byte index, status byte, 2-byte error length, then the
        // error text; an empty message gives a 9-byte frame.
        try {
            byte[] errorBytes = errorMsg.getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[2 + 4 + 1 + 2 + errorBytes.length];
            int offset = 0;
            
            frame[offset++] = 0x01; // Magic
            frame[offset++] = 0x12; // UPLOAD_ACK
            
            // ChunkIndex (4 bytes)
            frame[offset++] = (byte) ((chunkIndex >> 24) & 0xFF);
            frame[offset++] = (byte) ((chunkIndex >> 16) & 0xFF);
            frame[offset++] = (byte) ((chunkIndex >> 8) & 0xFF);
            frame[offset++] = (byte) (chunkIndex & 0xFF);
            
            // Status (1 byte): 0=成功, 1=失败
            frame[offset++] = success ? (byte) 0x00 : (byte) 0x01;
            
            // ErrorLen (2 bytes)
            frame[offset++] = (byte) ((errorBytes.length >> 8) & 0xFF);
            frame[offset++] = (byte) (errorBytes.length & 0xFF);
            
            // Error (UTF-8)
            System.arraycopy(errorBytes, 0, frame, offset, errorBytes.length);
            
            socket.sendBinary(frame);
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("FileUploadHandler: 发送 ACK 帧失败: "));
        }
    }
    
    /**
     * 发送 UPLOAD_COMPLETE 帧
     */
    private static void sendCompleteFrame(ClientChannel socket, boolean success, String savedName, String errorMsg) {
        try {
            byte[] savedNameBytes = savedName.getBytes(StandardCharsets.UTF_8);
            byte[] errorBytes = errorMsg.getBytes(StandardCharsets.UTF_8);
            
            int frameSize = 2 + 1 + 2 + savedNameBytes.length + 2 + errorBytes.length;
            byte[] frame = new byte[frameSize];
            int offset = 0;
            
            frame[offset++] = 0x01; // Magic
            frame[offset++] = 0x13; // UPLOAD_COMPLETE
            
            // Success (1 byte): 0=成功, 1=失败
            frame[offset++] = (byte) (success ? 0x00 : 0x01);
            
            // SavedNameLen (2 bytes)
            frame[offset++] = (byte) ((savedNameBytes.length >> 8) & 0xFF);
            frame[offset++] = (byte) (savedNameBytes.length & 0xFF);
            
            // SavedName (UTF-8)
            System.arraycopy(savedNameBytes, 0, frame, offset, savedNameBytes.length);
            offset += savedNameBytes.length;
            
            // ErrorLen (2 bytes)
            frame[offset++] = (byte) ((errorBytes.length >> 8) & 0xFF);
            frame[offset++] = (byte) (errorBytes.length & 0xFF);
            
            // Error (UTF-8)
            System.arraycopy(errorBytes, 0, frame, offset, errorBytes.length);
            
            socket.sendBinary(frame);
            Logger.info("FileUploadHandler: 发送完成帧: success=" + success + ", path=" + savedName);
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("FileUploadHandler: 发送完成帧失败: "));
        }
    }
    
    /**
     * 累积 ACK：每 {@link #ACK_BATCH_SIZE} 个分片发送一次 ACK。
     */
    private void sendCumulativeAckIfNeeded(ClientChannel socket, int chunkIndex) {
        // An ACK goes out after every third chunk with the latest index; with 7 chunks, ACKs
        // follow indices 2 and 5, and index 6 gets COMPLETE instead.
        if (receivedChunks <= 0) return;
        // 每 ACK_BATCH_SIZE 个分片 ACK 一次
        if (receivedChunks % ACK_BATCH_SIZE != 0) return;
        sendAckFrame(socket, chunkIndex, true, "");
    }

    /**
     * A null code is replaced with FILE_CAPABILITY_INIT_FAILED.
     */
    public static void sendInitializationFailure(
            ClientChannel socket,
            String errorCode) {
        sendCompleteFrame(
                socket, false, "",
                errorCode == null ? "FILE_CAPABILITY_INIT_FAILED" : errorCode
        );
    }

    /**
     * Resets every per-upload field except isCancelled. On the legacy path currentFile is the
     * final name in SAVE_DIR, so a failed legacy upload removes the file at that name.
     */
    private void cleanupIncompleteFile() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            outputStream = null;
        }
        if (currentFile != null && currentFile.exists()) {
            currentFile.delete();
        }
        currentFile = null;
        currentTargetDirectory = null;
        currentRequestContext = UploadIdentity.empty();
        currentFilename = null;
        totalSize = 0;
        totalChunks = 0;
        receivedChunks = 0;
    }
    
    /**
     * 检查文件名是否安全（防止路径遍历）
     */
    private boolean isSafeFilename(String filename) {
        if (filename == null || filename.isEmpty()) return false;
        if (filename.contains("..")) return false;
        if (filename.contains("/") || filename.contains("\\")) return false;
        /* 拒绝应用保留的临时文件前缀 */
        if (filename.startsWith(".valvivik-")) return false;
        return true;
    }
    
    /**
     * 检查是否为文件上传帧
     */
    public static boolean isFileUploadFrame(byte[] frame) {
        // Checks only the type byte, not the magic, matching the three types that
        // handleBinaryFrame routes.
        if (frame == null || frame.length < 2) return false;
        byte type = frame[1];
        return type == 0x10 ||
               type == 0x11 ||
               type == 0x14;
    }

    /**
     * Publish errors keep their own code; every other error is classified by substrings of its
     * message, checked in order. Specific codes come before the generic "INVALID_" fallback, so
     * "INVALID_CHUNK_INDEX" becomes INVALID_UPLOAD_FRAME and "UPLOAD_SIZE_MISMATCH" becomes
     * SIZE_MISMATCH. A null message turns into "null" and then UPLOAD_FAILED.
     */
    private String uploadErrorCode(Exception e) {
        if (e instanceof NoClobberPublisher.PublishException) {
            return ((NoClobberPublisher.PublishException) e).errorCode;
        }
        final String message = String.valueOf(e.getMessage());
        if (message.contains("STORAGE_INSTANCE_CHANGED")) {
            return "STORAGE_CHANGED";
        }
        if (message.contains("UPLOAD_BUSY")) return "UPLOAD_BUSY";
        if (message.contains("UPLOAD_SIZE_MISMATCH")) return "SIZE_MISMATCH";
        if (message.contains("EMPTY_FILE_UNSUPPORTED")) {
            return "EMPTY_FILE_UNSUPPORTED";
        }
        if (message.contains("FILE_TOO_LARGE")) return "FILE_TOO_LARGE";
        if (message.contains("INSUFFICIENT_SPACE"))
            return "INSUFFICIENT_SPACE";
        if (message.contains("UNSUPPORTED_CONFLICT_POLICY")) {
            return "UNSUPPORTED_CONFLICT_POLICY";
        }
        if (message.contains("INVALID_")) return "INVALID_UPLOAD_FRAME";
        return "UPLOAD_FAILED";
    }

    /**
     * Discards any upload in progress and resets the state; unlike cancel, it writes nothing to
     * the journal.
     */
    public void cleanup() {
        cleanupIncompleteFile();
    }
}
