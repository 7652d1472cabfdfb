/*
 * Serves HTTP file downloads and streamed uploads on port 19872. start resets the lifecycle flags
 * and launches a daemon accept thread. That thread binds the socket, releases startLatch and the
 * static ready latch, and passes each accepted client to an ExecutorTask on its own daemon thread.
 * Downloads are limited to canonical paths that pass isPathAllowed. Uploads read exactly
 * Content-Length bytes, either straight to the target path (legacy) or, when the request carries a
 * full upload identity, through a journaled staging file that is published without overwriting.
 * uploadLock and uploadInProgress allow only one upload per instance at a time.
 */
package app.service;

import app.net.ScrcpyUtils;
import app.track.UploadIdentity;
import app.track.UploadJournal;
import app.util.GatewayCallbacks;
import app.util.GatewayUtils;

import archive.zip.ExecutorTask;

import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.NoClobberPublisher;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * HTTP 文件服务：文件下载与流式上传（支持安全上传身份与 APK 自动安装）。
 * <p>
 * 安全：
 * <ul>
 *   <li>路径白名单校验</li>
 *   <li>JSON 错误响应 + 自定义错误码</li>
 *   <li>文件名白名单校验</li>
 * </ul>
 */
public final class FileHttpServer {

    /**
     * Shared static handle to a server object; nothing in this class assigns it.
     */
    public static volatile FileHttpServer instance;

    // ===== Socket 生命周期 =====
    public java.net.ServerSocket serverSocket;
    /**
     * Daemon thread running acceptLoop; start replaces it each time it launches the server.
     */
    public Thread acceptThread;
    /** 诊断用：最近一次服务异常 */
    public volatile Exception lastError;

    /**
     * Set true by start before the accept thread exists, and cleared by acceptLoop if binding
     * fails; the accept loop runs only while this and stopping are both true.
     */
    public volatile boolean running = false;
    /**
     * Despite the name, acceptLoop sets this true once the port is bound; start clears it, so the
     * loop condition needs a successful bind.
     */
    public volatile boolean stopping = false;
    /**
     * Recreated on every start so each launch gets a fresh one-shot signal; acceptLoop counts it
     * down on both bind success and bind failure.
     */
    public volatile CountDownLatch startLatch = new CountDownLatch(1);

    /** 服务就绪信号 */
    public static final CountDownLatch ready = new CountDownLatch(1);

    /** 流式上传全局互斥锁 */
    public final Object uploadLock = new Object();
    /**
     * Guarded by uploadLock; true from the moment an upload claims the slot until the finally
     * block in handleUpload releases it.
     */
    public volatile boolean uploadInProgress = false;

    /** 允许下载的路径前缀白名单 */
    public static final String[] ALLOWED_ROOTS = {"/data/app"};

    /** APK 安装器 */
    public volatile GatewayCallbacks apkInstaller;

    /**
     * 启动 HTTP 文件服务。
     */
    public final void start() {
        // A second start while running returns without touching the socket, latches or thread.
        if (running) {
            Logger.warn("HttpFileServer: HTTP 服务已在运行");
            return;
        }
        // Clearing lastError and replacing startLatch before running becomes true means a waiter
        // on the new latch sees only this launch's outcome.
        this.lastError = null;
        this.stopping = false;
        this.startLatch = new CountDownLatch(1);
        this.running = true;

        /* 接收循环在后台守护线程中运行 */
        this.acceptThread = new Thread(this::acceptLoop, "HttpFile-Accept");
        // As a daemon, the accept thread does not keep the JVM alive on its own.
        this.acceptThread.setDaemon(true);
        this.acceptThread.start();

        Logger.info("HttpFileServer: HTTP 服务启动中，端口: 19872");
    }

    /**
     * 接收循环：绑定 19872，置 running/stopping，放行 startLatch 与 ready，每个连接交给 ExecutorTask(3)。
     * 绑定失败时记入 lastError 并放行 startLatch，由启动阶段报告失败。
     */
    public final void acceptLoop() {
        // Kept outside the try so a socket that was created but failed to bind can still be closed
        // in the catch.
        java.net.ServerSocket bound = null;
        try {
            bound = new java.net.ServerSocket();
            // Address reuse is set before bind, where it must be set to have effect, so a restart
            // can rebind while old connections on 19872 linger.
            bound.setReuseAddress(true);
            bound.bind(new java.net.InetSocketAddress(19872));
            this.serverSocket = bound;
            // stopping turns true only here, after a successful bind; this makes the loop
            // condition below hold.
            this.stopping = true;
            Logger.info("HttpFileServer: HTTP 服务已监听，端口: 19872");
        } catch (Exception e) {
            if (bound != null) {
                try { bound.close(); } catch (Exception ignored) { /* 未绑定的 socket 关闭失败可忽略 */ }
            }
            // On bind failure, lastError and running=false are set before the latch is released,
            // so a thread woken by startLatch already sees the failure; ready is never released on
            // this path.
            this.lastError = e;
            this.running = false;
            GatewayUtils.logError(e, new StringBuilder("HttpFileServer: 绑定端口 19872 失败: "));
            this.startLatch.countDown();
            return;
        }
        // startLatch is per launch; ready is static and one-shot, so later counts on it have no
        // effect.
        this.startLatch.countDown();
        ready.countDown();
        // Clearing either running or stopping ends the loop after the current accept returns or
        // throws.
        while (this.running && this.stopping) {
            java.net.ServerSocket socket = this.serverSocket;
            // The socket is re-read on each pass, so a null field also stops the loop.
            if (socket == null) break;
            try {
                java.net.Socket client = socket.accept();
                // Each connection gets its own daemon thread; no pool or limit bounds how many run
                // at once.
                Thread connection = new Thread(new ExecutorTask(this, client, 3), "HttpFile-Conn");
                connection.setDaemon(true);
                connection.start();
            } catch (Exception e) {
                // Accept failures are recorded only while the server is still meant to run, so an
                // exception raised by closing the socket during shutdown is not stored as
                // lastError.
                if (this.running && this.stopping) {
                    this.lastError = e;
                    GatewayUtils.logError(e, new StringBuilder("HttpFileServer: 接收连接失败: "));
                }
            }
        }
        Logger.info("HttpFileServer: 接收循环已退出");
    }

    /** 终止占用 19872 端口的进程：先尝试 fuser，失败再用 lsof + kill。 */
    public static void killPortOwner() {
        // Any exception from fuser, such as the binary being absent, is logged and falls through
        // to the lsof path.
        try {
            Logger.debug("HttpFileServer: 尝试 fuser -k 19872/tcp");
            Process fuser = Runtime.getRuntime().exec(new String[] { "fuser", "-k", "19872/tcp" });
            int exitCode = fuser.waitFor();
            // Exit code 0 is taken as success; any other code also falls through to lsof.
            if (exitCode == 0) {
                Logger.debug("HttpFileServer: fuser 执行成功");
                return;
            }
        } catch (Exception e) {
            GatewayUtils.logDebug(e, new StringBuilder("HttpFileServer: fuser 不可用: "));
        }
        try {
            Logger.debug("HttpFileServer: 尝试 lsof + kill");
            // The pipeline runs in sh so the pipes are interpreted; stderr is discarded, so an
            // empty output means no listener was found or lsof failed.
            Process lsof = Runtime.getRuntime().exec(new String[] { "sh", "-c",
                    "lsof -i :19872 2>/dev/null | grep LISTEN | awk '{print $2}'" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(lsof.getInputStream()));
            // Only the first output line is read, so only one PID is killed even if several
            // listeners are reported.
            String pid = reader.readLine();
            reader.close();
            lsof.waitFor();
            if (pid != null && !pid.isEmpty()) {
                Logger.debug("HttpFileServer: 发现进程 PID=" + pid + "，尝试杀死");
                Process kill = Runtime.getRuntime().exec(new String[] { "kill", "-9", pid });
                kill.waitFor();
                Logger.debug("HttpFileServer: kill 执行完成");
            }
        } catch (Exception e) {
            GatewayUtils.logDebug(e, new StringBuilder("HttpFileServer: lsof + kill 失败: "));
        }
    }

    /**
     * Needs a path query parameter and accepts an optional filename that is passed on to the
     * response writer; the range header is forwarded unchanged. Any exception becomes a 500 JSON
     * error with the exception message.
     */
    public static void handleDownload(HttpRequest req, OutputStream out) {
        try {
            String pathParam = findQueryParam(req.query, "path");
            if (pathParam == null || pathParam.trim().isEmpty()) {
                sendJsonError(out, 400, "Bad Request", "缺少 path 参数");
                return;
            }

            // The raw query value is URL-decoded here; URLDecoder also turns '+' into a space.
            String decodedPath = java.net.URLDecoder.decode(pathParam, StandardCharsets.UTF_8.name());
            String filenameParam = findQueryParam(req.query, "filename");

            String filename = filenameParam != null ? java.net.URLDecoder.decode(filenameParam, StandardCharsets.UTF_8.name()) : null;

            // Canonicalising before the allowlist check resolves ".." segments and symlinks, so
            // the check applies to the real location.
            File file = new File(decodedPath).getCanonicalFile();
            // The allowlist is checked before existence, so a disallowed path gets 403 whether or
            // not the file exists.
            if (!isPathAllowed(file)) {
                sendJsonError(out, 403, "Forbidden", "PERMISSION_DENIED: 不允许下载该路径");
                return;
            }

            // Directories are rejected here along with missing files.
            if (!file.exists() || !file.isFile()) {
                sendJsonError(out, 404, "Not Found", "文件不存在: " + decodedPath);
                return;
            }

            // An empty filename counts as absent and skips validation; a non-empty one must pass
            // isSafeFileName.
            if (filename != null && !filename.isEmpty() && !isSafeFileName(filename)) {
                sendJsonError(out, 400, "Bad Request", "非法 filename 参数");
                return;
            }

            String mimeType = ScrcpyUtils.guessMimeType(file.getName());
            // Headers are looked up by lower-case name here and in handleUpload.
            String range = req.headers.get("range");

            Logger.info("HttpFileServer: 开始下载: " + decodedPath + ", size=" + file.length() + ", range=" + range);
            ScrcpyUtils.writeFileResponse(out, file, mimeType, range, filename);
            Logger.info("HttpFileServer: 下载完成: " + decodedPath);

        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("HttpFileServer: 下载处理失败: "));
            try {
                sendJsonError(out, 500, "Internal Server Error", e.getMessage());
            } catch (Exception ignored) { /* 错误响应发送失败无可补救 */ }
        }
    }

    /**
     * Runs in fixed order: validate length and name, parse identity, choose directory, check the
     * journal, claim the upload slot, stream the body, publish, reply. The locals below are
     * declared outside the try so both catch blocks can clean up whatever was created before the
     * failure.
     */
    public final void handleUpload(HttpRequest req, InputStream in, OutputStream out) {
        /* ---- 安全上传状态变量 ---- */
        UploadIdentity identity = UploadIdentity.empty();
        // Non-null only while a journaled staging file exists and has not yet been published; the
        // catch blocks delete it.
        File stagingFile = null;
        File targetFile = null;
        String tempPath = null;

        try {
            /* 1. 读取 Content-Length */
            String contentLengthStr = req.headers.get("content-length");
            // Chunked bodies without Content-Length are refused with 411 because the read loop
            // needs a known byte count.
            if (contentLengthStr == null || contentLengthStr.trim().isEmpty()) {
                sendJsonError(out, 411, "Length Required", "缺少 Content-Length");
                return;
            }

            long contentLength;
            try {
                // Non-numeric or out-of-range values such as "abc" end in a 400 response.
                contentLength = Long.parseLong(contentLengthStr.trim());
            } catch (Exception e) {
                sendJsonError(out, 400, "Bad Request", "Content-Length 非法");
                return;
            }

            // A length of 0 or less is refused, so a zero-byte upload never reaches the journal or
            // disk.
            if (contentLength <= 0) {
                sendJsonError(out, 400, "Bad Request", "EMPTY_FILE_UNSUPPORTED: Content-Length 必须 > 0");
                return;
            }

            /* 2. 解析 filename 参数（非法直接拒绝） */
            String filenameParam = findQueryParam(req.query, "filename");
            if (filenameParam == null || filenameParam.trim().isEmpty()) {
                sendJsonError(out, 400, "Bad Request", "缺少 filename 参数");
                return;
            }
            // The decoded name must pass isSafeFileName, so it can never add a directory component
            // to targetDir.
            String fileName = java.net.URLDecoder.decode(filenameParam, StandardCharsets.UTF_8.name());
            if (!isSafeFileName(fileName)) {
                sendJsonError(out, 400, "Bad Request", "INVALID_FILENAME: 非法文件名");
                return;
            }

            /* 3. ★ 解析安全上传身份（uploadOwner/requestId/conflictPolicy/storage） */
            String targetDirParam = findQueryParam(req.query, "targetDir");
            // An empty conflictPolicy becomes "legacy". Any other policy is accepted only if the
            // identity is complete; otherwise the request gets INVALID_UPLOAD_IDENTITY.
            identity = parseUploadRequest(req, targetDirParam);
            if (!identity.hasKnownPolicy()) {
                sendJsonError(out, 400, "Bad Request", "UNSUPPORTED_CONFLICT_POLICY: 不支持该上传冲突策略");
                return;
            }
            /* 非 legacy 策略必须携带完整身份 */
            if (!"legacy".equals(identity.conflictPolicy) && !identity.isValid()) {
                sendJsonError(out, 400, "Bad Request", "INVALID_UPLOAD_IDENTITY: 安全上传身份不完整");
                return;
            }

            /* 4a. autoInstall 标志 */
            String autoInstallParam = findQueryParam(req.query, "autoInstall");
            // Only a case-insensitive "true" turns this on; any other value, or none, leaves it
            // off.
            boolean autoInstall = "true".equalsIgnoreCase(autoInstallParam);

            /* 4b. 确定目标目录 */
            String targetDir;
            // Compared against the raw, undecoded query value; "apk" chooses the APK directory and
            // forces autoInstall, so the file is installed and then deleted.
            if ("apk".equalsIgnoreCase(findQueryParam(req.query, "targetDir"))) {
                targetDir = RuntimePaths.get().getHttpApkDir();
                autoInstall = true;
            } else if ("webview".equalsIgnoreCase(findQueryParam(req.query, "targetDir"))) {
                targetDir = RuntimePaths.get().getHttpWebviewDir();
            } else if (autoInstall) {
                // autoInstall without a special targetDir still goes to the APK directory and
                // ignores any custom directory.
                targetDir = RuntimePaths.get().getHttpApkDir();
            } else if (targetDirParam == null || targetDirParam.trim().isEmpty()) {
                // Fixed default directory when no targetDir is given.
                targetDir = "/sdcard/Download/valvivik";
            } else {
                String requestedTargetDir = java.net.URLDecoder.decode(targetDirParam, StandardCharsets.UTF_8.name());
                // A custom directory must pass the shared policy before it is resolved; resolution
                // failures are reported through classifyUploadError.
                if (!SharedFilePathPolicy.isAllowed(requestedTargetDir)) {
                    Logger.warn("HttpFileServer: 非法目标目录: " + requestedTargetDir);
                    sendJsonError(out, 400, "Bad Request", "TARGET_DIR_DENIED: 非法目标目录");
                    return;
                }
                try {
                    /* 完整身份走实例守卫；legacy 客户端走可写目录解析 */
                    java.io.File resolved = identity.isValid()
                            ? SharedFilePathPolicy.resolveGuarded(requestedTargetDir, true,
                                    identity.storageRootId, identity.storageInstanceToken, identity.storageGeneration).file
                            : SharedFilePathPolicy.resolveWritableDirectory(requestedTargetDir).file;
                    // The resolved absolute path replaces the requested string from here on.
                    targetDir = resolved.getAbsolutePath();
                } catch (Exception resolveErr) {
                    Logger.warn("HttpFileServer: 目标目录解析失败: " + requestedTargetDir + ", " + resolveErr.getMessage());
                    sendJsonError(out, 400, "Bad Request", classifyUploadError(resolveErr) + ": " + resolveErr.getMessage());
                    return;
                }
            }

            // In legacy mode this is the real write target; with an identity it is only the
            // intended name until publishing, when it is replaced by the published path.
            tempPath = targetDir + "/" + fileName;

            /* 5. 入账去重 */
            if (identity.isValid()) {
                // Checked before the lock, so a replay of a finished requestId is answered even
                // while another upload holds the slot.
                JSONObject existing = UploadJournal.instance.getEntry(identity);
                if (existing != null) {
                    // A terminal entry is answered from the journal: a stored success returns 200,
                    // and a stored failure returns 409 with its recorded error code.
                    if (existing.optBoolean("terminal", false)) {
                        /* 同 requestId 终态重放 — 返回已存在结果，不重复复制 */
                        sendUploadResult(out, existing, contentLength);
                    } else {
                        // A non-terminal entry means that requestId is still in progress; its
                        // staging file is left untouched.
                        sendJsonError(out, 409, "Conflict", "UPLOAD_BUSY: 相同 requestId 正在处理");
                    }
                    return;
                }
            }

            /* 6. 全局互斥 */
            synchronized (uploadLock) {
                // Test and set happen under one monitor, so two requests cannot both see the flag
                // false.
                if (uploadInProgress) {
                    sendJsonError(out, 409, "Conflict", "UPLOAD_BUSY: 已有上传任务进行中");
                    return;
                }
                // Every exit after this point passes through the finally below, which clears the
                // flag again.
                uploadInProgress = true;
            }

            // Exceptions from here still reach the outer catches, but only after the finally has
            // released the slot.
            try {

            Logger.info("HttpFileServer: 开始接收上传: " + fileName + ", size=" + contentLength + ", autoInstall=" + autoInstall);

            File targetDirFile = new File(targetDir);

            if (!targetDirFile.exists()) {
                // The directory is created by running mkdir -p; its exit code is not checked, and
                // a failure shows up later when the file is opened.
                Runtime.getRuntime().exec(new String[] { "mkdir", "-p", targetDir }).waitFor();
            }

            /* 7. ★ 孤儿 staging 清理 + 空间预检 */
            if (identity.isValid()) {
                // Orphan cleanup and the space check apply only to journaled uploads.
                UploadJournal.instance.cleanOrphans(targetDirFile);
            }
            File tmp = new File(tempPath);
            // A usable-space reading of 0 skips the check. Example: 500 bytes free against
            // Content-Length 1000 throws, which classifyUploadError maps to INSUFFICIENT_SPACE.
            if (identity.isValid() && targetDirFile.getUsableSpace() > 0
                    && targetDirFile.getUsableSpace() < contentLength) {
                throw new Exception("INSUFFICIENT_SPACE");
            }

            /* 8. ★ 写入 staging */
            if (identity.isValid()) {
                // The journal records the receiving state before any body byte is read, so an
                // interrupted transfer leaves a traceable entry.
                File staging = UploadJournal.instance.createStagingFile(targetDirFile, identity);
                stagingFile = staging;
                targetFile = staging;
                UploadJournal.instance.markReceiving(identity, staging, "http", fileName, contentLength);
            } else {
                targetFile = tmp;
            }

            /* ★ 仅当请求带 Expect: 100-continue 头时才发送 100 Continue 响应 */
            String expectHeader = req.headers.get("expect");
            // The interim 100 response goes out only when the client asked for it; a failure to
            // send it is logged and the body is still read.
            boolean sendContinue = expectHeader != null && expectHeader.toLowerCase().contains("100-continue");
            if (sendContinue) {
                try {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception continueErr) {
                    Logger.warn("NarrowHttpUtils: 发送 100-continue 失败（可忽略）: " + continueErr.getMessage());
                }
            }

            /* 写入 staging */
            try (FileOutputStream fos = new FileOutputStream(targetFile, false)) {
                // 1 MiB buffer. Example: Content-Length 2,500,000 reads at most 1,048,576, then
                // 1,048,576, then 402,848 bytes, and never reads past the declared body.
                byte[] buffer = new byte[1048576];
                long totalRead = 0;
                long remaining = contentLength;

                while (remaining > 0) {
                    // The cast is safe because the value never exceeds the buffer length.
                    int toRead = (int) Math.min(buffer.length, remaining);
                    int read = in.read(buffer, 0, toRead);
                    // A stream that ends early throws EOFException, which the dedicated catch
                    // handles as an interrupted upload.
                    if (read == -1) {
                        throw new EOFException(
                                "读取 body 时连接断开，remaining=" + remaining);
                    }
                    fos.write(buffer, 0, read);
                    totalRead += read;
                    remaining -= read;
                }
                fos.flush();
                // Syncing to the device before markStaged means the journal records "verified"
                // only for bytes already on disk.
                fos.getFD().sync();
                Logger.info("HttpFileServer: 上传接收完成: " + targetFile.getAbsolutePath()
                        + ", copied=" + totalRead);
            }

            /* 9. ★ 标记已 staged（校验阶段） */
            if (identity.isValid()) {
                // With no identity, nothing is journaled; the bytes are already at their final
                // path.
                UploadJournal.instance.markStaged(identity, stagingFile, "verified");
            }

            /* 10. ★ 发布路径 */
            String savedPath;
            boolean renamed = false;

            // The return value of the repeated resolveGuarded call is discarded; it is called only
            // so that it throws if the storage root changed during the transfer.
            if (identity.isValid()) {
                /* 重新解析受保护的目标路径，防上传期间存储根变化 */
                SharedFilePathPolicy.resolveGuarded(targetDir, true,
                        identity.storageRootId, identity.storageInstanceToken, identity.storageGeneration);

                /* 标记 publishing */
                UploadJournal.instance.markStaged(identity, stagingFile, "publishing");

                /* 发布到目标目录 */
                targetFile = FileTaskUtils.publishNoClobber(
                        stagingFile, targetDirFile, fileName,
                        "auto_rename".equals(identity.conflictPolicy),
                        new UploadCallback(identity, stagingFile, fileName)).file;

                // targetFile now points at the published file, so later APK cleanup acts on the
                // published name.
                savedPath = targetFile.getAbsolutePath();
                tempPath = savedPath;
                // With auto_rename the published name may differ from the requested one; a
                // different name sets renamed.
                renamed = !fileName.equals(targetFile.getName());
                // Clearing this before markSucceeded means a later exception will not delete the
                // file that was already published.
                stagingFile = null;

                /* 11. ★ 持久化终态 */
                UploadJournal.instance.markSucceeded(identity, savedPath, renamed);
            } else {
                // Legacy uploads report the directory plus the requested name, which is where the
                // body was written.
                savedPath = tempPath;

            }

            /* 12. 回复客户端 */
            if (autoInstall && fileName.toLowerCase().endsWith(".apk")) {
                // A null installer turns an APK upload into a 500 response, and the file stays on
                // disk.
                if (apkInstaller != null) {
                    Logger.info("HttpFileServer: 开始安装 APK: " + savedPath);
                    InstallOutcome installOutcome = apkInstaller.installApk(savedPath);

                    // The uploaded APK is deleted after the install attempt whether or not it
                    // succeeded.
                    if (targetFile.exists()) {
                        targetFile.delete();
                        Logger.debug("HttpFileServer: 已删除临时文件: " + savedPath);
                    }

                    // On success the reply says installed:true and has no size or renamed fields.
                    if (installOutcome.success) {
                        JSONObject result = new JSONObject();
                        result.put("ok", true);
                        result.put("path", savedPath);
                        result.put("savedPath", savedPath);
                        result.put("installed", true);
                        result.put("message", "安装成功");
                        ScrcpyUtils.writeJsonResponse(out, 200, "OK", result.toString());
                    } else {
                        sendJsonError(out, 500, "Install Failed", installOutcome.message);
                    }
                } else {
                    sendJsonError(out, 500, "Internal Server Error", "APK 安装器未配置");
                }
            } else {
                JSONObject result = new JSONObject();
                result.put("ok", true);
                result.put("path", savedPath);
                result.put("savedPath", savedPath);
                result.put("renamed", renamed);
                result.put("size", contentLength);
                ScrcpyUtils.writeJsonResponse(out, 200, "OK", result.toString());
            }

            } finally {
                // Released under the same monitor that claimed the slot, so the next request sees
                // the cleared flag.
                synchronized (uploadLock) {
                    uploadInProgress = false;
                }
            }

        } catch (java.io.EOFException e) {
            /* ★ 中断上传：记录 + 清理 staging（不清理已 publish 的文件）*/
            Logger.info("HttpFileServer: 上传中断（客户端断开）: " + e.getMessage());
            // A published file is never deleted here, because stagingFile was cleared after
            // publishing.
            if (stagingFile != null && stagingFile.exists()) stagingFile.delete();
            if (identity.isValid()) {
                JSONObject ex = UploadJournal.instance.getEntry(identity);
                // A terminal journal entry is not overwritten with a failure.
                if (ex == null || !ex.optBoolean("terminal", false)) {
                    UploadJournal.instance.markFailed(identity, "UPLOAD_INTERRUPTED", "客户端断开");
                }
            } else if (tempPath != null) {
                // Legacy mode deletes the partial file at the target path; this path sends no
                // response to the client.
                new File(tempPath).delete();
            }
        } catch (Exception e) {
            // Classified before cleanup so the journal and the response carry the same code.
            String errorCode = classifyUploadError(e);
            Logger.error("HttpFileServer: 上传处理失败: " + e.getMessage());
            /* ★ 失败处理：安全上传只清理 staging；legacy 模式删除目标路径文件 */
            if (stagingFile != null && stagingFile.exists()) stagingFile.delete();
            // Same pattern as the interrupt path: a failure is recorded only if the entry is not
            // already terminal.
            if (identity.isValid()) {
                JSONObject existing = UploadJournal.instance.getEntry(identity);
                if (existing == null || !existing.optBoolean("terminal", false)) {
                    UploadJournal.instance.markFailed(identity, errorCode, e.getMessage());
                }
            } else if (tempPath != null) {
                // Legacy mode deletes whatever is at the target path, including bytes written
                // before the failure.
                new File(tempPath).delete();
            }
            try {
                // The response body is "<code>: <message>", for example "INSUFFICIENT_SPACE:
                // INSUFFICIENT_SPACE".
                sendJsonError(out, 500, "Internal Server Error", errorCode + ": " + e.getMessage());
            } catch (Exception ignored) { /* 错误响应发送失败无可补救 */ }
        }
    }

    public static boolean isPathAllowed(File target) {
        try {
            // Canonicalised again, so even a caller that passes a raw File is checked against its
            // real location.
            String path = target.getCanonicalPath();
            if (SharedFilePathPolicy.isAllowed(path)) return true;

            /* 放行 .valvivik/ 目录 */
            String valvivikDir = new File(RuntimePaths.get().getDeviceValvivikDir()).getCanonicalPath();
            // Files under the runtime directory are allowed even if the shared policy would reject
            // them.
            if (ScrcpyUtils.isUnderDirectory(valvivikDir, path)) return true;

            // ALLOWED_ROOTS is the last fallback; a path that passes none of the three checks
            // returns false.
            for (String root : ALLOWED_ROOTS) {
                if (ScrcpyUtils.isUnderDirectory(root, path)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder("HttpFileServer: 下载路径校验失败: "));
            return false;
        }
    }

    public static boolean isSafeFileName(String name) {
        // Null and empty names are refused here, so callers can pass a decoded value without
        // checking it first.
        if (name == null || name.isEmpty()) return false;
        // Any "..", not only a whole path segment, is rejected; "a..b" fails.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) return false;
        // A leading dot rejects hidden names, so ".apk" fails.
        if (name.startsWith(".")) return false;
        return true;
    }

    /** 在 query 字符串（a=1&b=2）中查找参数原始值；未找到返回 null。 */
    public static String findQueryParam(String query, String key) {
        // A null or empty query, or an empty key, gives null without scanning.
        if (query != null && !query.isEmpty() && !key.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs with no '=' or an empty name, so "=x" and a bare "flag" never
                // match.
                if (eq > 0) {
                    String name = pair.substring(0, eq);
                    // Returns the first match, raw and undecoded. Example: in "a=1&b=&a=2", key
                    // "a" gives "1" and key "b" gives "".
                    String value = eq + 1 < pair.length() ? pair.substring(eq + 1) : "";
                    if (key.equals(name)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike findQueryParam, a missing key yields "" rather than null.
     */
    public static String getDecodedQueryParam(HttpRequest req, String key)
            throws java.io.UnsupportedEncodingException {
        String value = findQueryParam(req.query, key);
        // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz"; it is
        // not caught here.
        return value == null ? "" : java.net.URLDecoder.decode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * 解析安全上传身份参数。
     */
    public static UploadIdentity parseUploadRequest(HttpRequest req, String targetDir)
            throws java.io.UnsupportedEncodingException {
        // Each identity field defaults to "" when absent; whether the identity is complete is
        // judged by UploadIdentity, not here.
        String uploadOwner = getDecodedQueryParam(req, "uploadOwner");
        String requestId = getDecodedQueryParam(req, "requestId");
        String conflictPolicy = getDecodedQueryParam(req, "conflictPolicy");
        String storageRootId = getDecodedQueryParam(req, "storageRootId");
        String storageToken = getDecodedQueryParam(req, "storageInstanceToken");
        // -1 stands for a missing or non-numeric generation.
        long storageGeneration = -1;
        try {
            String genStr = getDecodedQueryParam(req, "storageGeneration");
            // Only a parse failure is caught; a decoding error still propagates to the caller.
            if (!genStr.isEmpty()) storageGeneration = Long.parseLong(genStr);
        } catch (NumberFormatException ignored) { /* Query 参数可缺失或非法 */ }
        // The caller passes the raw targetDir value, so it is decoded here once.
        String decodedTargetDir = targetDir == null ? "" :
                java.net.URLDecoder.decode(targetDir, StandardCharsets.UTF_8.name());
        // The policy defaults to "legacy", which handleUpload treats as the mode that does not
        // require an identity.
        return new UploadIdentity(
                uploadOwner,
                requestId,
                conflictPolicy.isEmpty() ? "legacy" : conflictPolicy,
                storageRootId,
                storageToken,
                storageGeneration,
                decodedTargetDir
        );
    }

    public static void sendUploadResult(OutputStream out, JSONObject entry, long size) {
        try {
            // A terminal failure is replayed as 409 with the stored code and message, or defaults
            // when they are missing.
            if (!entry.optBoolean("ok", false)) {
                sendJsonError(out, 409, "Conflict",
                        entry.optString("errorCode", "UPLOAD_FAILED")
                                + ": " + entry.optString("message", "上传失败"));
                return;
            }
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("path", entry.optString("savedPath", ""));
            result.put("savedPath", entry.optString("savedPath", ""));
            result.put("renamed", entry.optBoolean("renamed", false));
            // The size comes from the replaying request's Content-Length, not from the journal
            // entry.
            result.put("size", size);
            ScrcpyUtils.writeJsonResponse(out, 200, "OK", result.toString());
        } catch (Exception e) {
            sendJsonError(out, 500, "Internal Server Error", e.getMessage());
        }
    }

    public static String classifyUploadError(Exception e) {
        // A publish exception carries its own code, which takes priority over any message
        // matching.
        if (e instanceof NoClobberPublisher.PublishException) {
            return ((NoClobberPublisher.PublishException) e).errorCode;
        }
        // String.valueOf turns a null message into "null", so the contains checks below never
        // throw.
        String msg = String.valueOf(e.getMessage());
        // Checks run in order and the first match wins; a message holding both the read-only and
        // the directory markers yields TARGET_READ_ONLY.
        if (msg.contains("STORAGE_INSTANCE_CHANGED")) return "STORAGE_CHANGED";
        if (msg.contains("INSUFFICIENT_SPACE")) return "INSUFFICIENT_SPACE";
        if (msg.contains("只读")) return "TARGET_READ_ONLY";
        if (msg.contains("目录") || msg.contains("路径") || msg.contains("不允许"))
            return "TARGET_DIR_DENIED";
        return "UPLOAD_FAILED";
    }

    /** 发送 JSON 格式错误响应 */
    public static void sendJsonError(OutputStream out, int statusCode, String statusText, String error) {
        // Write failures are swallowed so callers can send an error from a catch block without a
        // second handler.
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("ok", false);
            // A null message is replaced by "error", so the JSON always has a non-null error
            // field.
            errorJson.put("error", error != null ? error : "error");
            ScrcpyUtils.writeJsonResponse(out, statusCode, statusText, errorJson.toString());
        } catch (Exception e) {
            /* 错误响应发送失败时忽略 */
        }
    }

}
