/*
 * Serves file-manager requests that arrive on a client connection: handle() dispatches by message
 * type to handlers that list, delete, rename, move and copy entries, create folders, scan for APKs
 * and produce thumbnails. Handlers that take a path check it with SharedFilePathPolicy before
 * using the file system. Most of them answer once through ctx.replySuccess or ctx.replyError, and
 * exceptions go through GatewayUtils.reportError. Thumbnails instead send one binary frame per
 * file, possibly from ThumbnailTaskExecutor threads, and those writes are serialized on the
 * connection. A ThumbnailBatchTracker logs once when the whole batch is finished. Move and copy
 * run external mv and cp -r processes.
 */
package com.valvivik.scrcpy.handler;

import app.batchdelete.DeleteItemResult;
import app.net.ScrcpyUtils;
import app.track.UploadJournal;
import app.util.GatewayUtils;
import app.batchdelete.SafeDelete;
import com.valvivik.scrcpy.protocol.ThumbnailFrameProtocol;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;
import com.valvivik.scrcpy.util.ThumbnailGenerator;
import com.valvivik.scrcpy.util.ThumbnailTaskExecutor;
import storage.StorageRoot;
import storage.StorageRootHandle;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件操作处理器
 * <p>
 * 支持类型：listFiles, deleteFile, fileThumbnails, renameFile, moveFile,
 *           copyFile, createFolder, scanApkFiles
 */
public class FileHandler implements MessageHandler {

    private static final String TAG = "FileHandler";

    @Override
    public void handle(MessageContext ctx) {
        JSONObject json = ctx.request;
        // Dispatch is by ctx.type. An unrecognised type matches no case, so the method returns
        // without sending any reply.
        switch (ctx.type) {
            case "listFiles":      handleListFiles(json, ctx);      break;
            case "deleteFile":     handleDeleteFile(json, ctx);     break;
            case "fileThumbnails": handleFileThumbnails(json, ctx); break;
            case "renameFile":     handleRenameFile(json, ctx);     break;
            case "moveFile":       handleMoveFile(json, ctx);       break;
            case "copyFile":       handleCopyFile(json, ctx);       break;
            case "createFolder":   handleCreateFolder(json, ctx);   break;
            case "scanApkFiles":   handleScanApkFiles(json, ctx);   break;
        }
    }

    // 1. listFiles
    private void handleListFiles(JSONObject json, MessageContext ctx) {
        // optString with a null default yields null when "path" is absent, so the check below
        // turns both a missing value and an empty value into the same error.
        String path = json.optString("path", null);
        if (path == null || path.isEmpty()) {
            ctx.replyError(null, "path 参数缺失");
            return;
        }
        try {
            if (!SharedFilePathPolicy.isAllowed(path)) {
                ctx.replyError(null, "不允许访问该目录");
                return;
            }
            // The handle bundles the resolved File with its storage root and a generation stamp.
            // All three are echoed in the reply so the client can tie the listing to a particular
            // storage instance.
            StorageRootHandle listHandle = SharedFilePathPolicy.resolveReadable(path);
            File dir = listHandle.file;
            long storageGeneration = listHandle.stamp;
            StorageRoot storageRoot = listHandle.root;
            if (!dir.exists()) {
                // Missing directories are auto-created only when the absolute path contains
                // "/valvivik". Any other missing directory gets an empty listing instead of an
                // error.
                if (dir.getAbsolutePath().contains("/valvivik")) {
                    dir.mkdirs();
                }
                // This is rechecked because mkdirs may not have run or may have failed. In either
                // case the client gets a success reply with an empty files array and the same
                // storage fields as a normal listing.
                if (!dir.exists()) {
                    JSONObject empty = new JSONObject();
                    empty.put("path", path);
                    empty.put("files", new JSONArray());
                    empty.put("storageRootId", storageRoot.id);
                    empty.put("storageInstanceToken", storageRoot.instanceToken());
                    empty.put("storageGeneration", storageGeneration);
                    ctx.replySuccess(empty);
                    return;
                }
            }
            if (!dir.isDirectory()) {
                ctx.replyError(null, "不是目录");
                return;
            }

            // listFiles returns null when the directory cannot be read. That case falls through to
            // an empty array rather than an error.
            File[] files = dir.listFiles();
            JSONArray arr = new JSONArray();
            if (files != null) {
                // 排序：目录在前，文件在后，各自按名称升序
                Arrays.sort(files, FileHandler::compareFiles);
                for (File f : files) {
                    // Entries carrying the internal task prefixes are skipped, so temporary
                    // entries from other file operations never show up in the listing.
                    if (isInternalFileTaskEntry(f.getName())) {
                        continue;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("name"         , f.getName());
                    obj.put("isDirectory"  , f.isDirectory());
                    // Directories report size 0 instead of File.length(), whose value for a
                    // directory is unspecified.
                    obj.put("size"         , f.isDirectory() ? 0 : f.length());
                    obj.put("modifiedTime" , f.lastModified());
                    arr.put(obj);
                }
            }
            JSONObject data = new JSONObject();
            data.put("path"        , path);
            data.put("files"       , arr);
            data.put("storageRootId", storageRoot.id);
            data.put("storageInstanceToken", storageRoot.instanceToken());
            data.put("storageGeneration", storageGeneration);
            ctx.replySuccess(data);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("列出文件失败: "), ctx, null);
        }
    }

    /**
     * Directories sort before files, and ties are broken by name ignoring case. For example,
     * directory "Music", then "a.txt", then "B.txt", because "a" precedes "b" once case is
     * ignored.
     */
    static int compareFiles(File a, File b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }

    // 2. deleteFile
    private void handleDeleteFile(JSONObject json, MessageContext ctx) {
        String path = json.optString("path", null);
        if (path == null || path.isEmpty()) {
            ctx.replyError(null, "path 参数缺失");
            return;
        }
        try {
            if (!SharedFilePathPolicy.isAllowed(path)) {
                ctx.replyError(null, "不允许删除该路径: " + path);
                return;
            }
            File target = new File(path);
            File parent = target.getParentFile();
            // A path with no parent, such as "/", is refused, because the delete call below needs
            // the parent's absolute path.
            if (parent == null) {
                ctx.replyError(null, "不允许删除该路径: " + path);
                return;
            }
            // The staging name is ".valvivik-del-legacy-" plus nanoTime in hex, for example
            // ".valvivik-del-legacy-1a2b3c". The ".valvivik-del-" prefix matches
            // isInternalFileTaskEntry, so listings hide the entry while it exists.
            String stagingName = ".valvivik-del-legacy-" + Long.toHexString(System.nanoTime());
            // Apart from the path, its parent directory and the staging name, the arguments are
            // passed as empty strings, -1, a supplier that always returns false, and null.
            DeleteItemResult result = SafeDelete.deleteSourceChecked(
                    path, parent.getAbsolutePath(), "", -1L, -1L, "", "", -1L,
                    "", stagingName, () -> false, null);
            // Three outcomes map to replies. "deleted" is a success, "already_absent" becomes a
            // not-found error, and any other status forwards SafeDelete's own error code and
            // message.
            if ("deleted".equals(result.status)) {
                JSONObject data = new JSONObject();
                data.put("path"   , path);
                data.put("message", "删除成功");
                ctx.replySuccess(data);
            } else if ("already_absent".equals(result.status)) {
                ctx.replyError(null, "文件不存在: " + path);
            } else {
                ctx.replyError(result.errorCode, result.message);
            }
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("删除异常: "), ctx, null);
        }
    }

    // 3. fileThumbnails
    private void handleFileThumbnails(JSONObject json, MessageContext ctx) {
        JSONArray files = json.optJSONArray("files");
        // A missing or empty list returns without sending anything, not even an error frame.
        if (files == null || files.length() == 0) {
            return;
        }
        final int  maxWidth  = json.optInt("maxWidth", 128);
        final int  version   = json.optInt("thumbnailProtocolVersion", 1);
        final String reqId   = json.optString("requestId", "");
        // V2 framing is used only when the client asks for version 2 or higher and also supplies a
        // requestId. For example, version 2 with an empty requestId falls back to V1, which sends
        // successful thumbnails only.
        final boolean v2     = (version >= 2) && !reqId.isEmpty();

        ThumbnailGenerator generator = ThumbnailGenerator.getInstance();
        ThumbnailTaskExecutor executor = ThumbnailTaskExecutor.getInstance();
        // The tracker starts at files.length(). Each branch of the loop below arranges one
        // completeOne call per entry, whether the entry is handled inline, queued or rejected.
        ThumbnailBatchTracker tracker = new ThumbnailBatchTracker(reqId, files.length(), System.nanoTime());

        for (int i = 0; i < files.length(); i++) {
            String filePath = files.optString(i, null);
            if (filePath == null || filePath.isEmpty()) {
                // A blank entry has no usable path, so V2 reports it under the placeholder name
                // "<invalid>". V1 sends nothing for it.
                if (v2) {
                    replyThumbnailV2(ctx, reqId, "<invalid>", ThumbnailFrameProtocol.Status.INVALID_REQUEST, 0, -1, null);
                }
                tracker.completeOne();
                continue;
            }

            ThumbnailTaskExecutor.TaskType type = generator.getType(filePath);
            // Unsupported types are not queued. processThumbnail runs inline on this thread, so
            // their status reply is sent synchronously without taking an executor slot.
            if (type == ThumbnailTaskExecutor.TaskType.UNSUPPORTED) {
                processThumbnail(ctx, v2, reqId, filePath, maxWidth, generator);
                tracker.completeOne();
                continue;
            }

            // The task runs on an executor thread. The finally block keeps the tracker
            // decrementing even if processThumbnail throws.
            boolean accepted = executor.execute(type, () -> {
                try {
                    processThumbnail(ctx, v2, reqId, filePath, maxWidth, generator);
                } finally {
                    tracker.completeOne();
                }
            });
            // When the executor refuses the task, the file gets a GENERATE_FAILED frame in V2 mode
            // and nothing in V1. It still counts as complete.
            if (!accepted) {
                Logger.warn("FileHandler 缩略图队列已满，拒绝任务: " + filePath);
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.GENERATE_FAILED,
                        0, -1, null);
                tracker.completeOne();
            }
        }
    }

    private void processThumbnail(MessageContext ctx, boolean v2, String reqId,
                                  String filePath, int maxWidth,
                                  ThumbnailGenerator generator) {
        try {
            // The path is resolved through the policy here instead of isAllowed. A
            // SecurityException from this or from the checks below is answered with
            // PERMISSION_DENIED in V2.
            File file = SharedFilePathPolicy.resolveAllowedFile(filePath);

            if (!file.exists()) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.NOT_FOUND, 0, -1, null);
                return;
            }

            // The timestamp and length are captured before generation so they can be compared
            // afterwards. The checks then run in order: not found, not a regular file,
            // unsupported, unreadable.
            long fileModifiedTime = file.lastModified();
            long fileLength = file.length();

            if (!file.isFile()) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.INVALID_REQUEST,
                        fileModifiedTime, fileLength, null);
                return;
            }

            if (!generator.isSupported(filePath)) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.UNSUPPORTED,
                        fileModifiedTime, fileLength, null);
                return;
            }

            if (!file.canRead()) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.PERMISSION_DENIED,
                        fileModifiedTime, fileLength, null);
                return;
            }

            byte[] data = generator.getThumbnail(file.getAbsolutePath(), maxWidth);

            // These values are re-read after generating. If the file has vanished they fall back
            // to 0 and -1, the same pair used in not-found replies.
            long currentModifiedTime = file.exists() ? file.lastModified() : 0;
            long currentFileLength = file.exists() ? file.length() : -1;

            // A file deleted during generation is reported as NOT_FOUND. A change in modification
            // time or size means the bytes may describe an older version, so SOURCE_CHANGED is
            // sent with the new values and the data is dropped.
            if (!file.exists()) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.NOT_FOUND, 0, -1, null);
                return;
            } else if (fileModifiedTime != currentModifiedTime || fileLength != currentFileLength) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.SOURCE_CHANGED,
                        currentModifiedTime, currentFileLength, null);
                return;
            }

            // Output is rejected when it is null, empty, or larger than 5 * 1024 * 1024 =
            // 5,242,880 bytes.
            if (data == null || data.length == 0 || data.length > 5 * 1024 * 1024) {
                replyThumbnail(ctx, v2, reqId, filePath,
                        ThumbnailFrameProtocol.Status.GENERATE_FAILED,
                        currentModifiedTime, currentFileLength, null);
                return;
            }

            replyThumbnail(ctx, v2, reqId, filePath,
                    ThumbnailFrameProtocol.Status.SUCCESS,
                    currentModifiedTime, currentFileLength, data);

        } catch (SecurityException e) {
            // In V1 mode a permission failure produces no frame. Unlike the generic case below, it
            // is also not logged.
            if (v2) {
                replyThumbnailV2(ctx, reqId, filePath,
                        ThumbnailFrameProtocol.Status.PERMISSION_DENIED, 0, -1, null);
            }
        } catch (Exception e) {
            GatewayUtils.logWarnException(e,
                    GatewayUtils.newBuilder("FileHandler fileThumbnails 单个文件失败: ", filePath, ", "));
            if (v2) {
                replyThumbnailV2(ctx, reqId, filePath,
                        ThumbnailFrameProtocol.Status.GENERATE_FAILED, 0, -1, null);
            }
        }
    }

    /**
     * Routes by mode. V2 sends a frame for every status, while V1 sends only SUCCESS frames and
     * drops the rest, so a V1 client sees a failure only as a missing thumbnail.
     */
    private void replyThumbnail(MessageContext ctx, boolean v2, String reqId,
                                String filePath,
                                ThumbnailFrameProtocol.Status status,
                                long lastModified, long fileLength, byte[] data) {
        if (v2) {
            replyThumbnailV2(ctx, reqId, filePath, status, lastModified, fileLength, data);
        } else {
            if (status != ThumbnailFrameProtocol.Status.SUCCESS) {
                return;
            }
            try {
                byte[] frame = ThumbnailFrameProtocol.buildV1(filePath, data);
                replyBinarySerial(ctx, frame);
            } catch (Exception e) {
                GatewayUtils.logWarnException(e,
                        new StringBuilder("FileHandler 构建 V1 缩略图帧失败: "));
            }
        }
    }

    private void replyThumbnailV2(MessageContext ctx, String reqId,
                                  String filePath,
                                  ThumbnailFrameProtocol.Status status,
                                  long lastModified, long fileLength, byte[] data) {
        // Without a requestId no V2 frame is built, because the frame is keyed by that id.
        if (reqId == null || reqId.isEmpty()) {
            return;
        }
        try {
            byte[] frame = ThumbnailFrameProtocol.buildV2(
                    reqId, filePath, status, lastModified, fileLength, data);
            replyBinarySerial(ctx, frame);
        } catch (Exception e) {
            GatewayUtils.logWarnException(e,
                    new StringBuilder("FileHandler 构建 V2 缩略图帧失败: status=").append(status).append(", "));
        }
    }

    private void replyBinarySerial(MessageContext ctx, byte[] binaryContent) {
        // Frames can be sent from several executor threads at once. Locking on the connection
        // keeps each sendBinary from interleaving with any other send that locks the same object.
        synchronized (ctx.connection) {
            ctx.connection.sendBinary(binaryContent);
        }
    }

    // 4. renameFile
    private void handleRenameFile(JSONObject json, MessageContext ctx) {
        String path    = json.optString("path"   , null);
        String newName = json.optString("newName", null);
        if (path == null || path.isEmpty() || newName == null || newName.isEmpty()) {
            ctx.replyError(null, "path/newName 参数缺失");
            return;
        }
        try {
            if (!SharedFilePathPolicy.isAllowed(path)) {
                ctx.replyError(null, "不允许操作该路径: " + path);
                return;
            }
            if (!SharedFilePathPolicy.isSafeName(newName)) {
                ctx.replyError(null, "非法名称: " + newName);
                return;
            }
            File source = SharedFilePathPolicy.resolveWritableFile(path).file;
            if (!source.exists()) {
                ctx.replyError(null, "文件不存在: " + path);
                return;
            }
            // The new name is joined to the source's own parent, so a rename never moves an entry
            // to another directory. isSafeName has already vetted the name before this join is
            // built.
            File target = new File(source.getParentFile(), newName);
            // An existing target is refused up front instead of relying on renameTo, whose
            // behaviour with an existing destination is platform-dependent.
            if (target.exists()) {
                ctx.replyError(null, "目标名称已存在: " + newName);
                return;
            }
            // renameTo reports failure only as false, so the error message cannot include a cause.
            if (!source.renameTo(target)) {
                ctx.replyError(null, "重命名失败: " + path);
                return;
            }
            JSONObject data = new JSONObject();
            data.put("path"   , target.getAbsolutePath());
            data.put("message", "重命名成功");
            ctx.replySuccess(data);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("重命名异常: "), ctx, null);
        }
    }

    // 5. moveFile
    private void handleMoveFile(JSONObject json, MessageContext ctx) {
        String path      = json.optString("path"     , null);
        String targetDir = json.optString("targetDir", null);
        if (path == null || path.isEmpty() || targetDir == null || targetDir.isEmpty()) {
            ctx.replyError(null, "path/targetDir 参数缺失");
            return;
        }
        try {
            // Both the source and the destination directory must pass the policy check before
            // either one is resolved.
            if (!SharedFilePathPolicy.isAllowed(path) || !SharedFilePathPolicy.isAllowed(targetDir)) {
                ctx.replyError(null, "不允许操作该路径");
                return;
            }
            File source    = SharedFilePathPolicy.resolveWritableFile(path).file;
            File targetDirFile = SharedFilePathPolicy.resolveWritableDirectory(targetDir).file;

            if (!source.exists()) {
                ctx.replyError(null, "源文件不存在: " + path);
                return;
            }
            if (!targetDirFile.exists() || !targetDirFile.isDirectory()) {
                ctx.replyError(null, "目标目录不存在: " + targetDir);
                return;
            }

            String srcPath = source.getAbsolutePath();
            String tgtPath = targetDirFile.getAbsolutePath();
            // The "/" suffix makes this a path-prefix test rather than a string-prefix test.
            // Moving "/sdcard/a" into "/sdcard/a/b" is refused, but moving it into "/sdcard/ab" is
            // allowed.
            if (tgtPath.equals(srcPath) || tgtPath.startsWith(srcPath + "/")) {
                ctx.replyError(null, "不能移动到自身或其子目录");
                return;
            }

            // The destination keeps the source's name. A clash is refused rather than overwritten
            // or renamed, unlike in copyFile.
            File dest = new File(targetDirFile, source.getName());
            if (dest.exists()) {
                ctx.replyError(null, "目标已存在同名: " + source.getName());
                return;
            }

            // mv is run with separate arguments, so no shell parses the paths, and names with
            // spaces or quotes pass through unchanged.
            Process p = Runtime.getRuntime().exec(new String[]{"mv", srcPath, dest.getAbsolutePath()});
            StringBuilder errMsg = new StringBuilder();
            int exitCode;
            try (InputStream out = p.getInputStream();
                 OutputStream in = p.getOutputStream();
                 BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                // stderr is read to the end before waitFor. Its lines are concatenated without
                // separators, and that text becomes the error message if the exit code is
                // non-zero.
                String line;
                while ((line = err.readLine()) != null) errMsg.append(line);
                exitCode = p.waitFor();
            }
            // Only the exit code decides success, so a zero exit that also wrote to stderr still
            // counts as moved.
            if (exitCode != 0) {
                ctx.replyError(null, "移动失败: " + errMsg.toString());
                return;
            }
            JSONObject data = new JSONObject();
            data.put("path"   , dest.getAbsolutePath());
            data.put("message", "移动成功");
            ctx.replySuccess(data);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("移动异常: "), ctx, null);
        }
    }

    // 6. copyFile
    private void handleCopyFile(JSONObject json, MessageContext ctx) {
        String path      = json.optString("path"     , null);
        String targetDir = json.optString("targetDir", null);
        if (path == null || path.isEmpty() || targetDir == null || targetDir.isEmpty()) {
            ctx.replyError(null, "path/targetDir 参数缺失");
            return;
        }
        try {
            if (!SharedFilePathPolicy.isAllowed(path) || !SharedFilePathPolicy.isAllowed(targetDir)) {
                ctx.replyError(null, "不允许操作该路径");
                return;
            }
            // The source only has to resolve as readable because copying leaves it unchanged. The
            // target directory must resolve as writable.
            File source    = SharedFilePathPolicy.resolveReadable(path).file;
            File targetDirFile = SharedFilePathPolicy.resolveWritableDirectory(targetDir).file;

            if (!source.exists()) {
                ctx.replyError(null, "源文件不存在: " + path);
                return;
            }
            if (!targetDirFile.exists() || !targetDirFile.isDirectory()) {
                ctx.replyError(null, "目标目录不存在: " + targetDir);
                return;
            }

            String srcPath = source.getAbsolutePath();
            String tgtPath = targetDirFile.getAbsolutePath();
            // Only directories are checked for copying into themselves. A file copied into its own
            // folder is allowed and receives a numbered name from resolveCopyDest.
            if (source.isDirectory() && (tgtPath.equals(srcPath) || tgtPath.startsWith(srcPath + "/"))) {
                ctx.replyError(null, "不能复制到自身或其子目录");
                return;
            }

            // Unlike move, a name clash never fails here; the destination becomes the first free
            // "(n)" variant of the name.
            File dest = resolveCopyDest(targetDirFile, source.getName());

            // cp -r handles single files and whole directory trees with one command. Its stderr is
            // collected the same way as in moveFile.
            Process p = Runtime.getRuntime().exec(new String[]{"cp", "-r", srcPath, dest.getAbsolutePath()});
            StringBuilder errMsg = new StringBuilder();
            int exitCode;
            try (InputStream out = p.getInputStream();
                 OutputStream in = p.getOutputStream();
                 BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line;
                while ((line = err.readLine()) != null) errMsg.append(line);
                exitCode = p.waitFor();
            }
            if (exitCode != 0) {
                ctx.replyError(null, "复制失败: " + errMsg.toString());
                return;
            }
            JSONObject data = new JSONObject();
            data.put("path"   , dest.getAbsolutePath());
            data.put("message", "复制成功");
            ctx.replySuccess(data);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("复制异常: "), ctx, null);
        }
    }

    // 7. createFolder
    private void handleCreateFolder(JSONObject json, MessageContext ctx) {
        // "path" is the existing parent directory, and "name" is the single folder to create
        // inside it.
        String path = json.optString("path", null);
        String name = json.optString("name", null);
        if (path == null || path.isEmpty() || name == null || name.isEmpty()) {
            ctx.replyError(null, "path/name 参数缺失");
            return;
        }
        try {
            if (!SharedFilePathPolicy.isAllowed(path)) {
                ctx.replyError(null, "不允许操作该目录: " + path);
                return;
            }
            if (!SharedFilePathPolicy.isSafeName(name)) {
                ctx.replyError(null, "非法文件夹名: " + name);
                return;
            }
            File parentDir = SharedFilePathPolicy.resolveWritableDirectory(path).file;
            File newDir    = new File(parentDir, name);
            // Any existing entry with that name, folder or file, is reported as already present.
            if (newDir.exists()) {
                ctx.replyError(null, "文件夹已存在: " + name);
                return;
            }
            // mkdirs also creates missing ancestors. On failure, the parent's existence and
            // writability are logged to help tell a missing parent from a permission problem.
            if (!newDir.mkdirs()) {
                Logger.warn("FileHandler: 创建文件夹失败: " + newDir.getAbsolutePath()
                        + ", parentExists=" + parentDir.exists() + ", parentWritable=" + parentDir.canWrite());
                ctx.replyError(null, "创建文件夹失败（可能权限不足）: " + name);
                return;
            }
            JSONObject data = new JSONObject();
            data.put("path"   , newDir.getAbsolutePath());
            data.put("message", "创建成功");
            ctx.replySuccess(data);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("创建文件夹异常: "), ctx, null);
        }
    }

    // 8. scanApkFiles
    private void handleScanApkFiles(JSONObject json, MessageContext ctx) {
        // Without a "path", the scan starts at "/sdcard".
        String path = json.optString("path", "/sdcard");
        int protocolVersion = json.optInt("protocolVersion", 1);
        // Protocol 2 and above is locked to exactly "/sdcard", which matches the
        // includesRemovableStorage false sent in the V2 reply.
        if (protocolVersion >= 2 && !"/sdcard".equals(path)) {
            ctx.replyError("APK_SCAN_ROOT_NOT_ALLOWED", "APK V2 只允许扫描电视内部存储 /sdcard");
            return;
        }
        if (!SharedFilePathPolicy.isAllowed(path)) {
            ctx.replyError(null, "不允许扫描该目录: " + path);
            return;
        }

        try {
            StorageRootHandle rootHandle = SharedFilePathPolicy.resolveReadable(path);
            File rootDir = rootHandle.file;
            StorageRoot root = rootHandle.root;
            if (!rootDir.exists() || !rootDir.isDirectory()) {
                ctx.replyError(null, "扫描根目录不存在: " + path);
                return;
            }
            JSONArray files = new JSONArray();
            // The handle is passed only for V2, which adds storage identity fields and a fileToken
            // to each entry. V1 entries carry only name, path, size and modifiedTime.
            collectApkFiles(rootDir, files, protocolVersion >= 2 ? rootHandle : null);

            // 按 modifiedTime 降序排序
            ArrayList<JSONObject> list = new ArrayList<>();
            // The entries are copied into a list so Collections.sort can order them. Swapping the
            // arguments in Long.compare puts the newest first, for example modifiedTime 2000
            // before 1000. Entries lacking the field count as 0 and sort last.
            for (int i = 0; i < files.length(); i++) list.add(files.getJSONObject(i));
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    long ta = a.optLong("modifiedTime", 0);
                    long tb = b.optLong("modifiedTime", 0);
                    return Long.compare(tb, ta);
                }
            });
            JSONArray sorted = new JSONArray();
            for (JSONObject o : list) sorted.put(o);

            JSONObject resp = new JSONObject();
            resp.put("path"     , path);
            resp.put("files"    , sorted);
            if (protocolVersion >= 2) {
                resp.put("protocolVersion", 2);
                resp.put("storageRootId", root.id);
                resp.put("storageInstanceToken", root.instanceToken());
                resp.put("storageGeneration", rootHandle.stamp);
                resp.put("includesRemovableStorage", false);
            }
            ctx.replySuccess(resp);
        } catch (Exception e) {
            GatewayUtils.reportError(e, new StringBuilder("扫描 APK 失败: "), ctx, null);
        }
    }

    /**
     * Walks the whole tree depth-first. Subdirectories that fail canRead are skipped, and a null
     * listing ends that branch silently.
     */
    private void collectApkFiles(File dir, JSONArray result, StorageRootHandle rootHandle) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                if (child.canRead()) {
                    collectApkFiles(child, result, rootHandle);
                }
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                // The extension test above ignores case using Locale.ROOT, so "App.APK" matches on
                // any device locale. Names recognised as upload staging entries are left out even
                // when they end in .apk.
                if (UploadJournal.isStagingName(child.getName())) continue;
                // A failure while building one entry drops only that entry, and the scan continues
                // with its siblings.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name"        , child.getName());
                    obj.put("path"        , child.getAbsolutePath());
                    obj.put("size"        , child.length());
                    obj.put("modifiedTime", child.lastModified());
                    if (rootHandle != null) {
                        obj.put("parentPath", child.getParent());
                        obj.put("storageRootId", rootHandle.root.id);
                        obj.put("storageInstanceToken", rootHandle.root.instanceToken());
                        obj.put("storageGeneration", rootHandle.stamp);
                        obj.put("fileToken", ScrcpyUtils.buildFileCacheKey(
                                child, rootHandle.root.instanceToken()));
                    }
                    result.put(obj);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Null-safe test for the name prefixes of temporary entries created by file tasks, plus upload
     * staging names. listFiles uses it to hide those entries.
     */
    private boolean isInternalFileTaskEntry(String name) {
        return name != null && (
                name.startsWith(".valvivik-archive-")
                        || name.startsWith(".valvivik-extract-")
                        || name.startsWith(".valvivik-transfer-")
                        || UploadJournal.isStagingName(name)
                        || name.startsWith(".valvivik-del-")
                        || name.startsWith(".valvivik-move-delete-")
        );
    }

    /**
     * Returns baseName if it is free; otherwise it inserts "(n)" before the extension. With
     * "photo.jpg" and "photo(1).jpg" taken, the result is "photo(2).jpg". A dot at index 0 is not
     * treated as an extension, so ".bashrc" becomes ".bashrc(1)".
     */
    private File resolveCopyDest(File targetDir, String baseName) {
        File dest = new File(targetDir, baseName);
        if (!dest.exists()) return dest;
        String name = baseName;
        String ext = "";
        int lastDot = baseName.lastIndexOf('.');
        if (lastDot > 0) {
            name = baseName.substring(0, lastDot);
            ext = baseName.substring(lastDot);
        }
        // After 9999 taken variants, probing stops and System.nanoTime() is used as the number,
        // without checking whether that name exists.
        for (int i = 1; i < 10000; i++) {
            dest = new File(targetDir, name + "(" + i + ")" + ext);
            if (!dest.exists()) return dest;
        }
        return new File(targetDir, name + "(" + System.nanoTime() + ")" + ext);
    }

    /**
     * Counts down one thumbnail batch and logs a single completion line with the request id, file
     * count and elapsed time. It holds no results and sends nothing to the client.
     */
    public static final class ThumbnailBatchTracker {
        private final String requestId;
        private final int total;
        private final long startedNanos;
        private final AtomicInteger remaining;

        private ThumbnailBatchTracker(String requestId, int total, long startedNanos) {
            this.requestId = requestId;
            this.total = total;
            this.startedNanos = startedNanos;
            // An AtomicInteger is used because completeOne is called both from the request thread
            // and from executor threads.
            this.remaining = new AtomicInteger(total);
        }

        private void completeOne() {
            // Only the call that brings the count to exactly zero logs. A batch of N entries
            // therefore logs once, provided completeOne runs N times.
            if (remaining.decrementAndGet() == 0) {
                long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
                Logger.info("FileHandler 缩略图批次完成: requestId=" + requestId
                        + ", files=" + total + ", elapsedMs=" + elapsedMs);
            }
        }
    }
}
