/*
 * Keeps a registry of ZIP compress and extract tasks, saved to disk as one JSON record per task,
 * and runs the tasks on a two-thread pool. createTask validates a request, deduplicates it by
 * client instance and operation id, enforces queue limits, persists the record and submits it.
 * runCompress and runExtract work in phases, and phase changes go through updateStatus, which
 * bumps the revision, rewrites the record and broadcasts a progress event. Both operations build a
 * hidden .part staging file or directory beside the target and move it into place without
 * overwriting, only after re-checking it; on failure they delete the staging. The task maps are
 * guarded by lock, and the first setListener call reloads saved records and settles tasks a
 * previous run left unfinished.
 */
package archive.zip;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.valvivik.scrcpy.archive.ArchiveException;
import com.valvivik.scrcpy.filetask.FileTaskSpec;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.NoClobberPublisher;
import com.valvivik.scrcpy.filetask.OpenedRegularFile;
import storage.StorageRootHandle;
import app.dispatch.ClientManager;
import app.dispatch.SessionEventPublisher;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArchiveTaskManager {
    /**
     * Single shared manager, so every caller sees the same task maps and the same thread pool.
     */
    public static final ArchiveTaskManager INSTANCE = new ArchiveTaskManager();
    
    /**
     * Monitor that guards tasks, taskIdsByKey and started; methods that read or change those maps
     * synchronize on it.
     */
    public final Object lock = new Object();
    /**
     * Task id to task, kept in insertion order; holds running and finished tasks until pruneTasks
     * removes them.
     */
    public final LinkedHashMap<String, ArchiveTask> tasks = new LinkedHashMap<String, ArchiveTask>();
    /**
     * Idempotency index from "clientInstanceId|clientOperationId" to task id, used by createTask
     * to return an existing task for a repeated request.
     */
    public final HashMap<String, String> taskIdsByKey = new HashMap<String, String>();
    /**
     * Only two tasks execute at once, while createTask admits up to four unfinished tasks, so the
     * rest wait in the pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(
        2,
        new NamedThreadFactory(0)
    );
    /**
     * Shared central-directory scanner used for inspection requests, precheck before extraction
     * and verification of finished archives.
     */
    public final ZipArchiveTools inspector = new ZipArchiveTools(2);
    /**
     * Volatile because broadcastProgress reads it on worker threads without holding lock.
     */
    public volatile ClientManager listener;
    /**
     * Set under lock by the first setListener call so recovery runs once per process.
     */
    public boolean started;

    /**
     * The listener is replaced on every call, but recoverTasks runs only on the first, while lock
     * is held so no request sees a half-loaded map.
     */
    public void setListener(ClientManager cm) {
        listener = cm;
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
            recoverTasks();
        }
    }

    /**
     * Inspects an archive on request with a default budget of 3000 ms, shorter than the 10000 ms
     * used when a task actually extracts or verifies.
     */
    public JSONObject inspectArchive(JSONObject request) throws ArchiveException {
        String path = requireString("archivePath", request);
        ZipPrecheck precheck = inspector.scanCentralDirectory(
            path,
            request.optString("sourceStorageRootId", ""),
            request.optLong("inspectionBudgetMs", 3000L),
            request.optString("sourceStorageInstanceToken", "")
        );
        return precheck.toJson();
    }

    /**
     * Checks the request, then either returns the task already registered under the same client
     * instance and operation id, or registers, persists and submits a new one.
     */
    public ArchiveTask createTask(JSONObject request) throws ArchiveException {
        byte[] rawRequest = request.toString().getBytes(StandardCharsets.UTF_8);
        // Measured on the UTF-8 JSON text, so the limit is 1,048,576 bytes of serialized request,
        // not characters.
        if (rawRequest.length > 1024 * 1024) {
            throw new ArchiveException("REQUEST_TOO_LARGE", "归档请求超过 1 MiB");
        }
        String operation = requireString("operation", request);
        if (!"compress".equals(operation) && !"extract".equals(operation)) {
            throw new ArchiveException("INVALID_ARGUMENT", "operation 只能是 compress 或 extract");
        }
        String format = request.optString("format", "zip");
        if (!"zip".equalsIgnoreCase(format)) {
            throw new ArchiveException("CAPABILITY_UNSUPPORTED", "当前只支持 ZIP");
        }
        String clientInstanceId = requireString("clientInstanceId", request);
        String operationId = requireString("clientOperationId", request);
        // Re-parsing the serialized text gives the task its own JSONObject, separate from the
        // caller's object.
        JSONObject requestCopy;
        try {
            requestCopy = new JSONObject(request.toString());
        } catch (Exception ex) {
            throw new ArchiveException("INVALID_ARGUMENT", "归档请求格式错误");
        }
        // Validation runs before lock is taken because it resolves storage paths on disk.
        validateRequest(operation, requestCopy);
        synchronized (lock) {
            // The same key format is rebuilt in recoverTasks and pruneTasks; all three must stay
            // in step.
            String idempotencyKey = clientInstanceId + "|" + operationId;
            String oldId = taskIdsByKey.get(idempotencyKey);
            if (oldId != null) {
                ArchiveTask old = tasks.get(oldId);
                if (old != null) {
                    // A repeat is accepted only when the SHA-256 of the stored request text equals
                    // that of the new request text; any difference in content is a conflict, not a
                    // new task.
                    if (!sha256Hex(old.request.toString()).equals(sha256Hex(requestCopy.toString()))) {
                        throw new ArchiveException(
                            "IDEMPOTENCY_CONFLICT",
                            "相同 operationId 的请求内容不同"
                        );
                    }
                    return old;
                }
            }
            // Counts unfinished tasks overall and for this client; with four unfinished overall,
            // or two for this client, a new request is refused.
            int active = 0;
            int clientActive = 0;
            for (ArchiveTask current : tasks.values()) {
                if (!current.isTerminal()) {
                    active++;
                    if (clientInstanceId.equals(current.ownerClientId)) {
                        clientActive++;
                    }
                }
            }
            if (active >= 4
                || clientActive >= 2) {
                throw new ArchiveException(
                    "TASK_QUEUE_FULL",
                    "归档任务队列已满，请稍后重试"
                );
            }
            String taskId = "ar-" + UUID.randomUUID();
            // The cancel token is two random UUIDs joined; the stored hash binds it to this task
            // id through tokenHash.
            String cancelToken = UUID.randomUUID().toString()
                + UUID.randomUUID().toString();
            ArchiveTask task = new ArchiveTask(
                taskId,
                operation,
                clientInstanceId,
                operationId,
                tokenHash(taskId, cancelToken),
                requestCopy,
                System.currentTimeMillis()
            );
            // The plain token is set on the task object after construction, while the constructor
            // receives only its hash.
            task.cancelToken = cancelToken;
            tasks.put(taskId, task);
            taskIdsByKey.put(idempotencyKey, taskId);
            // The record is written before the task is submitted, so a stored record exists for
            // this task before any worker runs it.
            persistTask(task);
            executor.execute(new ExecutorTask(this, task, 0));
            return task;
        }
    }

    /**
     * Returns one page of a client's tasks in SortComparator(0) order, optionally filtered to
     * unfinished tasks or to one operation id, with an opaque cursor for the next page.
     */
    public JSONObject listTasks(
        String ownerClientId,
        boolean activeOnly,
        String operationId,
        String cursor,
        int limit
    ) throws ArchiveException {
        if (ownerClientId == null || ownerClientId.isEmpty()) {
            throw new ArchiveException("INVALID_ARGUMENT", "clientInstanceId 缺失");
        }
        int start = parseCursor(cursor);
        // Limit 0 or below means 20, and values are clamped to 1..50; for example limit 80 gives
        // 50 and limit 5 gives 5.
        int pageSize = Math.max(1, Math.min(limit > 0 ? limit : 20, 50));
        JSONArray items = new JSONArray();
        boolean hasMore = false;
        synchronized (lock) {
            // Expired finished tasks are removed first so they never show up in a listing.
            pruneTasks();
            ArrayList<ArchiveTask> sorted = new ArrayList<ArchiveTask>(tasks.values());
            Collections.sort(sorted, new SortComparator(0));
            int seen = 0;
            for (ArchiveTask task : sorted) {
                if (!ownerClientId.equals(task.ownerClientId)) {
                    continue;
                }
                if (activeOnly && task.isTerminal()) {
                    continue;
                }
                if (operationId != null && !operationId.isEmpty()
                    && !operationId.equals(task.clientOperationId)) {
                    continue;
                }
                // seen counts only tasks that pass the filters, so the cursor offset is counted
                // within the filtered sequence.
                if (seen++ < start) {
                    continue;
                }
                // The page is full and one more matching task exists, so another page is reported;
                // with 25 matches from offset 0 and size 20, 20 are returned and the next offset
                // is 20.
                if (items.length() >= pageSize) {
                    hasMore = true;
                    break;
                }
                items.put(task.toJson(false));
            }
        }
        JSONObject response = new JSONObject();
        try {
            response.put("tasks", items);
            response.put("nextCursor", hasMore
                ? "ar1-" + Integer.toHexString((start + items.length()) ^ 0x3ac5d1)
                : JSONObject.NULL);
        } catch (Exception ex) {
            throw new ArchiveException("INTERNAL_ERROR", "构建归档任务列表失败", ex);
        }
        return response;
    }

    /**
     * Returns the task's JSON plus one slice of its per-item results, after checking that the
     * caller owns the task.
     */
    public JSONObject getResultPage(
        String taskId,
        String ownerClientId,
        String cursor,
        int limit
    ) throws ArchiveException {
        ArchiveTask task = getTaskFor(taskId, ownerClientId);
        int start = parseCursor(cursor);
        // Limit 0 or below means 50, and the size is capped at 200.
        int pageSize = Math.max(1, Math.min(limit <= 0 ? 50 : limit, 200));
        JSONArray page = new JSONArray();
        // Workers append to results while the task runs, so the slice is copied while holding the
        // results array's own monitor.
        synchronized (task.results) {
            for (int i = start; i < Math.min(task.results.length(), start + pageSize); i++) {
                page.put(task.results.opt(i));
            }
        }
        JSONObject response = task.toJson(false);
        try {
            response.put("resultPage", page);
            // A next cursor is produced only while results remain past this slice; 120 results
            // read from offset 0 with size 50 give next offset 50.
            response.put("nextCursor", page.length() + start < task.results.length()
                ? "ar1-" + Integer.toHexString((start + page.length()) ^ 0x3ac5d1)
                : JSONObject.NULL);
            return response;
        } catch (Exception ex) {
            throw new ArchiveException("INTERNAL_ERROR", "构建归档结果失败", ex);
        }
    }

    /**
     * Looks up the task under lock and throws unless it exists and belongs to ownerClientId.
     */
    public ArchiveTask getTaskFor(String taskId, String ownerClientId) throws ArchiveException {
        synchronized (lock) {
            ArchiveTask task = tasks.get(taskId);
            checkTaskAccess(task, ownerClientId);
            return task;
        }
    }

    /**
     * Requests cancellation; it needs both ownership and the token handed out at creation, and
     * only sets the cancelRequested flag and the state, leaving the running work to stop on its
     * own checks.
     */
    public ArchiveTask cancelTask(String taskId, String ownerClientId, String cancelToken)
        throws ArchiveException {
        synchronized (lock) {
            ArchiveTask task = tasks.get(taskId);
            checkTaskAccess(task, ownerClientId);
            String expectedHash = task.cancelTokenHash;
            // The supplied token is hashed the same way as at creation, so a token from another
            // task never matches because the task id is part of the hash input.
            String actualHash = tokenHash(task.taskId, cancelToken);
            // 以常量时间比较取消凭据的摘要
            if (expectedHash == null || actualHash == null
                || !MessageDigest.isEqual(
                    expectedHash.getBytes(StandardCharsets.UTF_8),
                    actualHash.getBytes(StandardCharsets.UTF_8))) {
                throw new ArchiveException("TASK_CANCEL_FORBIDDEN", "取消凭据无效");
            }
            // A task that can no longer be cancelled but is unfinished is publishing and is
            // refused; a finished task is returned unchanged, so repeating a cancel is harmless.
            if (!task.canCancel()) {
                if (!task.isTerminal()) {
                    throw new ArchiveException(
                        "TASK_COMMITTING",
                        "任务已进入发布阶段，无法取消"
                    );
                }
                return task;
            }
            task.cancelRequested = true;
            task.state = "cancelling";
            touchTask(task);
            persistTask(task);
            broadcastProgress(task, true);
            return task;
        }
    }

    /**
     * 更新归档任务状态，并写回任务 JSON、广播进度。
     */
    public void updateStatus(ArchiveTask task, String state, String phase) {
        // Each call counts as one revision of the task, and the forced broadcast ignores the 300
        // ms throttle.
        task.state = state;
        task.phase = phase;
        touchTask(task);
        persistTask(task);
        broadcastProgress(task, true);
    }

    /**
     * Sends the task's JSON to connected clients through the listener and to the owner's session
     * channel; without force, events closer than 300 ms to the last one are dropped, for example
     * last at 1000 and now 1200.
     */
    public void broadcastProgress(ArchiveTask task, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - task.lastProgressAt < 300L) {
            return;
        }
        // The timestamp is updated before sending, so a failed send still counts toward the
        // throttle.
        task.lastProgressAt = now;
        try {
            JSONObject event = new JSONObject();
            event.put("type", "archiveTaskProgress");
            event.put("task", task.toJson(false));
            String wire = event.toString();
            ClientManager cm = listener;
            if (cm != null) {
                cm.broadcast(wire);
            }
            SessionEventPublisher.INSTANCE.publish(task.ownerClientId, wire);
        } catch (Throwable ex) {
            // 事件发布失败只记录日志，不影响任务本身。
            Logger.warn("ArchiveTaskManager 归档进度事件发布失败 taskId="
                + task.taskId + ": " + ex.getMessage());
        }
    }

    /**
     * Builds a ZIP of the requested sources in the current directory: scan and snapshot every
     * item, check the space budget, stream the entries into a staging file, verify its central
     * directory, then publish it under archiveName without overwriting.
     */
    public void runCompress(ArchiveTask task, ArchiveTaskCallback handler)
        throws ArchiveException {
        JSONObject request = task.request;
        StorageRootHandle sourceParent = resolveStorage(
            request.optString("sourceDirectory"),
            true,
            request.optString("sourceStorageRootId"),
            request.optString("sourceStorageInstanceToken"),
            request.optLong("storageGeneration", -1L)
        );
        StorageRootHandle targetParent = resolveStorage(
            request.optString("targetDirectory"),
            true,
            "",
            request.optString("targetStorageInstanceToken"),
            request.optLong("storageGeneration", -1L)
        );
        // Recorded before any work so cleanupStaging can find and remove the staging file if the
        // process stops part way.
        task.stagingPath = new File(targetParent.file,
            ".valvivik-archive-" + task.taskId + ".part"
        ).getAbsolutePath();
        updateStatus(task, "running", "scanning");
        ZipArchiveTools scanner = new ZipArchiveTools(1);
        long pathBytes = 0L;
        long uncompressed = 0L;
        String archiveName = request.optString("archiveName");
        // Any conflictPolicy other than auto_rename turns renaming off, so publishing fails on a
        // name clash.
        boolean autoRename = "auto_rename".equals(
            request.optString("conflictPolicy", "auto_rename")
        );
        JSONArray sources = request.optJSONArray("sources");
        File sourceParentFile = sourceParent.file;
        File targetParentFile = targetParent.file;
        String taskId = task.taskId;
        if (sources == null || sources.length() == 0
            || sources.length() > 200) {
            throw new ArchiveException(
                "TOO_MANY_ITEMS",
                "压缩来源必须为 1 到 200 项"
            );
        }
        ArrayList<FileSnapshot> snaps = new ArrayList<FileSnapshot>();
        ArrayDeque<EntryRecord> stack =
            new ArrayDeque<EntryRecord>();
        try {
            // Sources are pushed in reverse so the stack pops them in request order, giving a
            // depth-first walk starting from the first source.
            for (int i = sources.length() - 1; i >= 0; i--) {
                JSONObject source = sources.optJSONObject(i);
                if (source == null) {
                    throw new ArchiveException("INVALID_ARGUMENT", "压缩来源格式错误");
                }
                File file = new File(source.optString("path"));
                File parent = file.getParentFile();
                if (parent == null
                    || !parent.getCanonicalFile().equals(sourceParentFile)) {
                    throw new ArchiveException(
                        "SOURCE_PARENT_MISMATCH",
                        "压缩来源不在当前目录"
                    );
                }
                // Top-level items start at depth 1 and carry the client's expected type, size (-1
                // when absent) and modification time, which are compared with the disk below.
                stack.push(new EntryRecord(
                    file,
                    file.getName(),
                    1,
                    source.optString("expectedType", ""),
                    source.has("expectedSize") ? source.optLong("expectedSize", -1L) : -1L,
                    source.optLong("expectedModifiedTime", -1L)
                ));
            }
            while (!stack.isEmpty()) {
                scanner.checkCancelled(handler);
                handler.runArchive();
                EntryRecord item = stack.pop();
                // Depth above 128 is refused; a source directory's children are depth 2, their
                // children depth 3, and so on.
                if (item.index > 128) {
                    throw new ArchiveException(
                        "ZIP_LIMIT_EXCEEDED",
                        "来源目录层级超过限制"
                    );
                }
                // lstat reports a symbolic link as a link instead of following it, so links are
                // found and refused rather than archived as their targets.
                StructStat linkInfo = Os.lstat(item.file.getAbsolutePath());
                boolean dir = OsConstants.S_ISDIR(linkInfo.st_mode);
                boolean reg = OsConstants.S_ISREG(linkInfo.st_mode);
                if (OsConstants.S_ISLNK(linkInfo.st_mode)) {
                    throw new ArchiveException("SYMLINK_UNSUPPORTED", "压缩来源包含符号链接");
                }
                if (!dir && !reg) {
                    throw new ArchiveException("SPECIAL_FILE_UNSUPPORTED", "压缩来源包含特殊文件");
                }
                // An empty expectation, as for every child item, skips the type check; "file" and
                // "directory" must match what lstat found.
                if (item.label != null && !item.label.isEmpty()
                    && (("file".equals(item.label) && !reg)
                    || ("directory".equals(item.label) && !dir))) {
                    throw new ArchiveException("SOURCE_TYPE_CHANGED", "压缩来源类型已变化");
                }
                long currentModified = item.file.lastModified();
                if (item.size >= 0L && reg && item.size != linkInfo.st_size) {
                    throw new ArchiveException("SOURCE_CHANGED", "压缩来源大小已变化");
                }
                // A modification time of 0 or below means no expectation; otherwise it must equal
                // the current lastModified value exactly.
                if (item.offset > 0L && item.offset != currentModified) {
                    throw new ArchiveException("SOURCE_CHANGED", "压缩来源修改时间已变化");
                }
                snaps.add(new FileSnapshot(item.file, item.name, dir, linkInfo, currentModified));
                // Each item costs its UTF-8 name length plus 96 bytes toward a 128 MiB metadata
                // budget; a 10-byte name adds 106.
                long metadataCost = item.name.getBytes(StandardCharsets.UTF_8).length + 96L;
                pathBytes = scanner.addChecked(pathBytes, metadataCost);
                if (reg) {
                    uncompressed = scanner.addChecked(uncompressed, linkInfo.st_size);
                }
                // Scanning stops at over 100,000 items, over 134,217,728 metadata bytes or over
                // 107,374,182,400 bytes (100 GiB) of file data, checked after every item.
                if (snaps.size() > 100000L
                    || pathBytes > 134217728L
                    || uncompressed > 107374182400L) {
                    throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "压缩来源规模超过限制");
                }
                if (dir) {
                    // A null from listFiles means the directory could not be read, reported as a
                    // permission failure rather than treated as empty.
                    File[] children = item.file.listFiles();
                    if (children == null) {
                        throw new ArchiveException("PERMISSION_DENIED", "无法读取压缩来源目录");
                    }
                    // Children are pushed in reverse so they pop in listFiles order, each under
                    // the parent's entry name joined with "/".
                    for (int i = children.length - 1; i >= 0; i--) {
                        File child = children[i];
                        stack.push(new EntryRecord(
                            child,
                            item.name + "/" + child.getName(),
                            item.index + 1,
                            "",
                            -1L,
                            -1L
                        ));
                    }
                }
                handler.setArchiveSize(snaps.size(), uncompressed);
            }
            handler.setArchiveSize(snaps.size(), uncompressed);
        } catch (ArchiveException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ArchiveException("IO_ERROR", "扫描压缩来源失败: " + ex.getMessage(), ex);
        }
        long sourceBytes = 0L;
        // Only snapshots whose cleanupPending is false contribute data size; those with it set are
        // written as directory entries without data.
        for (FileSnapshot snapshot : snaps) {
            if (!snapshot.cleanupPending) {
                sourceBytes = scanner.addChecked(sourceBytes, snapshot.size);
            }
        }
        long snapshotCount = snaps.size();
        // 每个条目按 256 字节预留 ZIP 头部开销，先检查乘法溢出
        if (snapshotCount < 0L
            || snapshotCount != 0L && 256L > Long.MAX_VALUE / snapshotCount) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "压缩空间预算溢出");
        }
        // Budget = data bytes + 256 per entry + max(16 MiB, data/20); 1,000 files of 200 MiB in
        // all need 200 MiB + 256,000 bytes + 16 MiB.
        long header = scanner.addChecked(
            scanner.addChecked(sourceBytes, snapshotCount * 256L),
            Math.max(16L * 1024L * 1024L, sourceBytes / 20L)
        );
        long usableSpace = targetParentFile.getUsableSpace();
        long bytesWritten = 0L;
        // getUsableSpace returns 0 when the size cannot be determined, and then the space check is
        // skipped.
        if (usableSpace > 0L && header > usableSpace) {
            throw new ArchiveException(
                "INSUFFICIENT_SPACE",
                "目标空间不足，ZIP 创建按源逻辑大小上界预留空间"
            );
        }
        handler.manager.updateStatus(
            handler.task, "running", "compressing");
        File staging = new File(targetParentFile,
            ".valvivik-archive-" + taskId + ".part"
        );
        boolean created = false;
        // createNewFile succeeds only when the file did not exist, so a leftover staging file from
        // an earlier run stops the task rather than being reused or overwritten.
        if (!staging.exists()) {
            try {
                created = staging.createNewFile();
            } catch (Exception ex) {
                throw new ArchiveException("PERMISSION_DENIED", "无法创建归档临时文件", ex);
            }
        }
        if (!created) {
            throw new ArchiveException("STAGING_CONFLICT", "归档临时文件已存在");
        }
        byte[] buffer = new byte[262144];
        try (FileOutputStream fileOutput = new FileOutputStream(staging, false);
             ZipOutputStream zip = new ZipOutputStream(fileOutput)) {
            // Deflate level 6 is applied to every entry.
            zip.setLevel(6);
            long entries = 0L;
            for (FileSnapshot snapshot : snaps) {
                scanner.checkCancelled(handler);
                File file = snapshot.file;
                // Each item is checked again against the scan snapshot before it is written, so a
                // file replaced or modified after scanning stops the task.
                if (!snapshot.matchesStat(Os.lstat(file.getAbsolutePath()))) {
                    throw new ArchiveException("SOURCE_CHANGED", "压缩期间来源发生变化");
                }
                long entryModifiedTime = file.lastModified();
                if (entryModifiedTime != snapshot.length) {
                    throw new ArchiveException("SOURCE_CHANGED", "压缩期间来源发生变化");
                }
                String entryPath = snapshot.instanceToken;
                // Entries with cleanupPending set get a trailing "/", which ZIP readers take as a
                // directory, and no data is written for them.
                if (snapshot.cleanupPending && !entryPath.endsWith("/")) {
                    entryPath += "/";
                }
                ZipEntry entry = new ZipEntry(entryPath);
                entry.setTime(entryModifiedTime);
                zip.putNextEntry(entry);
                if (!snapshot.cleanupPending) {
                    // The file is opened through openRegularFile, and the stat of the opened
                    // stream must match the snapshot, so the bytes read come from the same file
                    // that was scanned.
                    try (OpenedRegularFile auditedInput = FileTaskUtils.openRegularFile(file);
                         FileInputStream input = auditedInput.stream) {
                        if (!snapshot.matchesStat(auditedInput.stat)) {
                            throw new ArchiveException("SOURCE_CHANGED", "打开来源时身份已变化");
                        }
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            scanner.checkCancelled(handler);
                            if (read == 0) {
                                continue;
                            }
                            zip.write(buffer, 0, read);
                            bytesWritten += read;
                            // Progress is reported after each buffer, with entries as the number
                            // of finished entries, so the current entry is not counted until it
                            // closes.
                            handler.setOutput(snapshot.instanceToken, entries, bytesWritten);
                        }
                    }
                    // A final lstat and modification-time check after reading catches changes made
                    // while the file was being copied.
                    if (!snapshot.matchesStat(Os.lstat(file.getAbsolutePath()))
                        || file.lastModified() != entryModifiedTime) {
                        throw new ArchiveException("SOURCE_CHANGED", "读取期间压缩来源发生变化");
                    }
                }
                zip.closeEntry();
                entries++;
                handler.setOutput(snapshot.instanceToken, entries, bytesWritten);
            }
            // The archive is finished and synced to storage before the verification scan reads it
            // back.
            zip.finish();
            fileOutput.flush();
            fileOutput.getFD().sync();
        } catch (ArchiveException ex) {
            // Every failure while writing removes the partial staging file before the error leaves
            // the method.
            staging.delete();
            throw ex;
        } catch (Throwable ex) {
            staging.delete();
            throw new ArchiveException("IO_ERROR", "创建 ZIP 失败: " + ex.getMessage(), ex);
        }
        // 发布前重新检查请求，并重新打开 staging 校验 central directory 与 CRC。
        validateRequest(task.operation, request);
        ZipPrecheck verified = inspector.scanCentralDirectory(
            staging.getAbsolutePath(),
            targetParent.root.id,
            10000L,
            targetParent.root.instanceToken()
        );
        // The written archive must scan completely, be startable, list one entry per snapshot and
        // declare exactly the number of data bytes written.
        if (!verified.inspectionComplete || !verified.canStart
            || verified.entryCount != snapshotCount
            || verified.declaredUncompressedBytes != bytesWritten) {
            throw new ArchiveException("ARCHIVE_VERIFY_FAILED", "ZIP central directory 或 CRC 结构校验未通过");
        }
        handler.manager.updateStatus(
            handler.task, "running", "publishing");
        try {
            // Moves the staging file to archiveName in the target directory without overwriting;
            // with autoRename a free name is chosen, and the name actually used is in spec.file.
            FileTaskSpec spec = FileTaskUtils.publishNoClobber(
                staging,
                targetParent.file,
                archiveName,
                autoRename,
                null
            );
            try {
                // When spec.createParents is true the result is recorded as cleanup_pending and
                // the task keeps its staging path and ends as partial.
                handler.appendResult(new JSONObject()
                    .put("sourceName", archiveName)
                    .put("outputName", spec.file.getName())
                    .put("outputPath", spec.file.getAbsolutePath())
                    .put("status", spec.createParents
                        ? "cleanup_pending" : "published"));
            } catch (Exception ex) {
                throw new ArchiveException("INTERNAL_ERROR", "无法记录 ZIP 发布结果", ex);
            }
            task.outputPath = spec.file.getAbsolutePath();
            task.publishAtomic = spec.overwrite;
            task.stagingPath = spec.createParents ? staging.getAbsolutePath() : "";
            task.resultKind = spec.createParents
                ? "partial" : "complete";
            updateStatus(task, "completed", "completed");
        } catch (NoClobberPublisher.PublishException ex) {
            throw new ArchiveException(ex.errorCode, ex.getMessage(), ex);
        }
    }

    /**
     * Extracts one ZIP: precheck its central directory, check free space, stream every entry into
     * a hidden staging directory while matching each local header against the central directory,
     * then publish the staging directory as one folder or move its top-level items into the
     * current directory.
     */
    public void runExtract(ArchiveTask task, ArchiveTaskCallback handler) throws ArchiveException {
        JSONObject request = task.request;
        String archivePath = request.optString("archivePath");
        ZipPrecheck precheck = inspector.scanCentralDirectory(
            archivePath,
            request.optString("sourceStorageRootId", ""),
            10000L,
            request.optString("sourceStorageInstanceToken", "")
        );
        // When precheck refuses the archive, the cause is reported in a fixed order: encryption,
        // unsafe entries, unsupported method, otherwise an incomplete inspection.
        if (!precheck.inspectionComplete || !precheck.canStart) {
            if (precheck.encrypted) {
                throw new ArchiveException("ARCHIVE_ENCRYPTED_UNSUPPORTED", "不支持加密 ZIP");
            }
            if (precheck.unsafeEntryCount > 0) {
                throw new ArchiveException("ZIP_ENTRY_UNSAFE", "ZIP 包含不安全条目");
            }
            if (precheck.unsupportedMethod) {
                throw new ArchiveException(
                    "ARCHIVE_METHOD_UNSUPPORTED",
                    "ZIP 包含不支持的压缩方法"
                );
            }
            throw new ArchiveException(
                "ARCHIVE_INSPECTION_INCOMPLETE",
                "ZIP 完整安全预检未完成"
            );
        }
        String expectedFingerprint = request.optString("expectedFingerprint", "");
        // An empty expected fingerprint skips this check; otherwise the archive must be the one
        // the client inspected.
        if (!expectedFingerprint.isEmpty()
            && !expectedFingerprint.equals(precheck.fingerprint)) {
            throw new ArchiveException("SOURCE_CHANGED", "ZIP 在预检后发生变化");
        }
        StorageRootHandle targetParent = resolveStorage(
            request.optString("targetDirectory"),
            true,
            "",
            request.optString("targetStorageInstanceToken"),
            -1L
        );
        long needed = precheck.declaredUncompressedBytes;
        // Both checks make sure needed + reserve cannot overflow a long before they are added.
        if (needed < 0L || needed > Long.MAX_VALUE - 16L * 1024L * 1024L) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP 展开大小溢出");
        }
        // Reserve is max(16 MiB, 5% of the expanded size); a 1 GiB archive expansion needs 1 GiB
        // plus about 51.2 MiB.
        long reserve = Math.max(16L * 1024L * 1024L, needed / 20L);
        if (needed > Long.MAX_VALUE - reserve) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP 空间预算溢出");
        }
        // A negative freeBytes means the free space is unknown and the check is skipped.
        if (targetParent.root.freeBytes >= 0L
            && needed + reserve > targetParent.root.freeBytes) {
            throw new ArchiveException("INSUFFICIENT_SPACE", "目标存储空间不足");
        }
        task.entriesTotal = precheck.entryCount;
        task.bytesTotal = precheck.declaredUncompressedBytes;
        task.stagingPath = new File(
            targetParent.file,
            ".valvivik-extract-" + task.taskId
                + ".part"
        ).getAbsolutePath();
        updateStatus(task, "running", "extracting");
        // The folder name comes from the precheck's suggestedDirectoryName; it is only used in
        // same_name_directory mode.
        String directoryName = precheck.toJson().optString(
            "suggestedDirectoryName",
            "解压内容"
        );
        ZipArchiveTools scanner = new ZipArchiveTools(0);
        File targetParentFile = targetParent.file;
        String safeDestinationMode =
            request.optString("destinationMode", "same_name_directory");
        String safeTaskId = task.taskId;
        File sourceFile = precheck.file;
        File extractDirectory = new File(
            targetParentFile,
            ".valvivik-extract-" + safeTaskId
                + ".part"
        );
        // mkdir must create a new directory, so an existing staging directory from an earlier
        // attempt stops the task instead of mixing contents.
        if (extractDirectory.exists() || !extractDirectory.mkdir()) {
            throw new ArchiveException("STAGING_CONFLICT", "解压临时目录已存在");
        }
        ArchivePathValidator audit = new ArchivePathValidator();
        byte[] buffer = new byte[262144];
        LinkedHashSet<String> topLevelNames = new LinkedHashSet<String>();
        // Central-directory entries listed in precheck.warnings, keyed by name; each streamed
        // entry removes its match, so any name left at the end was never found in the stream.
        Map<String, ZipEntryInfo> expectedEntries =
            new LinkedHashMap<String, ZipEntryInfo>();
        for (ZipEntryInfo entryInfo : precheck.warnings) {
            expectedEntries.put(entryInfo.name, entryInfo);
        }
        long entryCount = 0L;
        long bytesWritten = 0L;
        ArchiveExtractionResult info;
        try {
            try (OpenedRegularFile auditedArchive = FileTaskUtils.openRegularFile(sourceFile);
                 FileInputStream archiveStream = auditedArchive.stream;
                 ZipInputStream zipInput = new ZipInputStream(archiveStream)) {
                // The stat of the opened archive must match the precheck, so the bytes streamed
                // belong to the file that was inspected.
                if (!precheck.matchesStat(auditedArchive.stat)) {
                    throw new ArchiveException("SOURCE_CHANGED", "ZIP 在预检后发生变化");
                }
                ZipEntry entry;
                while ((entry = zipInput.getNextEntry()) != null) {
                    scanner.checkCancelled(handler);
                    // Only STORED and DEFLATED entries are accepted, checked again on each local
                    // header even though the precheck passed.
                    if (entry.getMethod() != ZipEntry.STORED
                        && entry.getMethod() != ZipEntry.DEFLATED) {
                        throw new ArchiveException(
                            "ARCHIVE_METHOD_UNSUPPORTED",
                            "ZIP 包含不支持的压缩方法"
                        );
                    }
                    boolean isDirectory = entry.isDirectory()
                        || entry.getName().endsWith("/");
                    String normalizedPath = audit.normalizePath(
                        entry.getName(),
                        isDirectory
                    );
                    // Entries whose path normalizes to nothing are skipped without counting them
                    // or writing anything.
                    if (normalizedPath.isEmpty()) {
                        zipInput.closeEntry();
                        continue;
                    }
                    // remove rather than get means a name appearing twice in the stream fails the
                    // second time with a header mismatch.
                    ZipEntryInfo expected =
                        expectedEntries.remove(normalizedPath);
                    if (expected == null
                        || expected.directory != isDirectory
                        || expected.compressionMethod != entry.getMethod()) {
                        throw new ArchiveException(
                            "ARCHIVE_HEADER_MISMATCH",
                            "ZIP local header 与 central directory 不一致"
                        );
                    }
                    entryCount++;
                    if (entryCount > 100000L) {
                        throw new ArchiveException(
                            "ZIP_LIMIT_EXCEEDED",
                            "ZIP 条目数超过限制"
                        );
                    }
                    // The first path segment is collected for current_directory mode, where each
                    // top-level name is published on its own.
                    int slash = normalizedPath.indexOf('/');
                    topLevelNames.add(slash < 0
                        ? normalizedPath
                        : normalizedPath.substring(0, slash));
                    File output = new File(extractDirectory, normalizedPath);
                    String rootPath = extractDirectory.getCanonicalPath();
                    String candidatePath = output.getCanonicalPath();
                    // The canonical path must lie strictly inside the staging directory; requiring
                    // the separator also rejects a sibling whose name only begins with the staging
                    // name.
                    if (!candidatePath.startsWith(rootPath + File.separator)) {
                        throw new ArchiveException("ZIP_ENTRY_UNSAFE", "解压路径越界");
                    }
                    if (isDirectory) {
                        ZipArchiveTools.ensureInsideDirectory(
                            extractDirectory,
                            new File(extractDirectory, normalizedPath)
                        );
                    } else {
                        File parent = output.getParentFile();
                        if (parent != null) {
                            ZipArchiveTools.ensureInsideDirectory(extractDirectory, parent);
                        }
                        FileDescriptor descriptor;
                        try {
                            // O_CREAT|O_EXCL fails if the path already exists and O_NOFOLLOW
                            // refuses a final symbolic link, so each entry creates a new file; the
                            // leading zero makes 0600 an octal owner read-write mode.
                            descriptor = Os.open(
                                output.getAbsolutePath(),
                                OsConstants.O_WRONLY | OsConstants.O_CREAT
                                    | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW,
                                0600
                            );
                        } catch (Throwable ex) {
                            throw new ArchiveException("ZIP_ENTRY_UNSAFE", "无法排他创建解压文件", ex);
                        }
                        try (FileOutputStream fileOutput = new FileOutputStream(descriptor)) {
                            int read;
                            while ((read = zipInput.read(buffer)) >= 0) {
                                scanner.checkCancelled(handler);
                                if (read == 0) {
                                    continue;
                                }
                                bytesWritten = scanner.addChecked(
                                    bytesWritten,
                                    read
                                );
                                // The real expanded size is capped at 100 GiB independently of
                                // what the archive declares, and the running total is checked
                                // before every write.
                                if (bytesWritten
                                    > 107374182400L) {
                                    throw new ArchiveException(
                                        "ZIP_LIMIT_EXCEEDED",
                                        "ZIP 实际展开大小超过限制"
                                    );
                                }
                                fileOutput.write(buffer, 0, read);
                                // While an entry is being written its index is entryCount - 1,
                                // because entryCount was already incremented for it.
                                handler.setOutput(
                                    normalizedPath,
                                    entryCount - 1L,
                                    bytesWritten
                                );
                            }
                            fileOutput.flush();
                            fileOutput.getFD().sync();
                        } finally {
                            // The descriptor is closed explicitly after the stream, which wraps a
                            // raw descriptor opened by Os.open.
                            Os.close(descriptor);
                        }
                        // A time of 0 or below is treated as unset and the file keeps the time it
                        // was created with.
                        if (entry.getTime() > 0L) {
                            output.setLastModified(entry.getTime());
                        }
                    }
                    zipInput.closeEntry();
                    // After closeEntry the stream has filled in the entry's size and CRC from the
                    // data it read; values of -1 mean unknown and are not compared with the
                    // central-directory record.
                    if ((!isDirectory && entry.getSize() >= 0L
                            && entry.getSize() != expected.uncompressedSize)
                        || (!isDirectory && entry.getCrc() >= 0L
                            && entry.getCrc() != expected.compressedSize)) {
                        throw new ArchiveException(
                            "ARCHIVE_HEADER_MISMATCH",
                            "ZIP 条目大小或 CRC 与 central directory 不一致"
                        );
                    }
                    handler.setOutput(normalizedPath, entryCount, bytesWritten);
                }
                // A last lstat after the whole stream catches an archive changed while it was
                // being read.
                if (!precheck.matchesStat(Os.lstat(sourceFile.getAbsolutePath()))) {
                    throw new ArchiveException("SOURCE_CHANGED", "ZIP 在解压期间发生变化");
                }
            } catch (ZipException ex) {
                // Corrupt data, including a CRC the stream rejects, surfaces as ZipException and
                // is reported as a CRC mismatch.
                throw new ArchiveException("ZIP_CRC_MISMATCH", "ZIP 数据损坏或 CRC 校验失败", ex);
            }
            // 本地首部必须覆盖 central directory 声明的全部条目。
            if (!expectedEntries.isEmpty()) {
                throw new ArchiveException(
                    "ARCHIVE_HEADER_MISMATCH",
                    "ZIP local header 缺少 central directory 声明的条目"
                );
            }
            handler.setArchiveSize(entryCount, bytesWritten);
            // A final cancellation check before publishing, the last point where the task can stop
            // without changing the visible directory.
            scanner.checkCancelled(handler);
            handler.manager.updateStatus(
                handler.task, "running", "publishing");
            // same_name_directory moves the whole staging directory to a new, auto-renamed folder;
            // current_directory hands each top-level name to publishAll.
            boolean sameNameDirectory = "same_name_directory".equals(safeDestinationMode);
            if (sameNameDirectory) {
                FileTaskSpec spec = FileTaskUtils.publishNoClobber(
                    extractDirectory,
                    targetParentFile,
                    directoryName,
                    true,
                    null
                );
                handler.appendResult(ZipArchiveTools.buildPublishResult(
                    spec.file,
                    directoryName,
                    spec.createParents
                ));
                info = ArchiveExtractionResult.create(
                    spec.file,
                    spec.overwrite,
                    spec.createParents,
                    entryCount,
                    bytesWritten
                );
            } else if ("current_directory".equals(safeDestinationMode)) {
                info = ZipArchiveTools.publishAll(
                    extractDirectory,
                    targetParentFile,
                    topLevelNames,
                    entryCount,
                    bytesWritten,
                    handler
                );
            } else {
                throw new ArchiveException("INVALID_ARGUMENT", "未知解压位置模式");
            }
        } catch (ArchiveException ex) {
            // On any failure the staging directory and everything extracted into it is removed
            // recursively before the error is rethrown.
            ZipArchiveTools.deleteRecursively(extractDirectory);
            throw ex;
        } catch (NoClobberPublisher.PublishException ex) {
            ZipArchiveTools.deleteRecursively(extractDirectory);
            throw new ArchiveException(ex.errorCode, ex.getMessage(), ex);
        } catch (Throwable ex) {
            ZipArchiveTools.deleteRecursively(extractDirectory);
            throw new ArchiveException("IO_ERROR", "解压 ZIP 失败: " + ex.getMessage(), ex);
        }
        task.outputPath = info.outputPath;
        task.publishAtomic = info.publishAtomic;
        // The staging path is kept only when publishing left cleanup pending, so pruneTasks keeps
        // the record and cleanupStaging can retry.
        task.stagingPath = info.cleanupPending ? task.stagingPath : "";
        task.entriesProcessed = info.entriesProcessed;
        task.bytesProcessed = info.bytesProcessed;
        task.publishedTopLevelCount = info.published;
        task.failedTopLevelCount = info.failed;
        task.renamedTopLevelCount = info.renamed;
        synchronized (task.results) {
            // Results are copied from info only if nothing was recorded during publishing, so
            // entries are not duplicated.
            if (task.results.length() == 0) {
                for (int i = 0; i < info.results.length(); i++) {
                    task.results.put(info.results.opt(i));
                }
            }
        }
        // The result is complete only when no item failed and nothing is left to clean up;
        // otherwise it is partial.
        task.resultKind = info.failed <= 0 && !info.cleanupPending
            ? "complete" : "partial";
        updateStatus(task, "completed", "completed");
    }

    /**
     * Runs once under lock: cleans up task files through recoverTaskFiles, loads every saved
     * record, rebuilds both maps, settles unfinished tasks and prunes old ones.
     */
    public void recoverTasks() {
        FileTaskUtils.recoverTaskFiles(taskDirectory(),
            "ArchiveTaskManager");
        File directory = taskDirectory();
        File[] files = directory.listFiles(new JsonFileFilter(0));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                // Records that fail to read or parse are logged by file name and skipped, so one
                // bad file does not block loading the rest.
                JSONObject persisted = FileTaskUtils.readTaskRecord(file);
                ArchiveTask task = ArchiveTask.fromJson(persisted);
                tasks.put(task.taskId, task);
                taskIdsByKey.put(
                    task.ownerClientId + "|" + task.clientOperationId,
                    task.taskId
                );
                if (!task.isTerminal()) {
                    recoverTask(task);
                }
            } catch (Throwable ex) {
                Logger.warn("ArchiveTaskManager 忽略损坏归档任务记录: " + file.getName());
            }
        }
        pruneTasks();
    }

    /**
     * Settles a task that was unfinished when the process stopped: a compress task stopped while
     * publishing counts as complete if its output verifies, and any other task is failed as
     * interrupted.
     */
    public void recoverTask(ArchiveTask task) {
        boolean verified = false;
        // Only a compress task already in the publishing phase with a recorded output path is
        // checked; the output must scan cleanly with the saved entry and byte totals.
        if ("publishing".equals(task.phase)
            && "compress".equals(task.operation)
            && !task.outputPath.isEmpty()) {
            File output = new File(task.outputPath);
            if (output.isFile()) {
                try {
                    ZipPrecheck check = inspector.scanCentralDirectory(
                        task.outputPath,
                        "",
                        10000L,
                        task.request.optString("targetStorageInstanceToken", "")
                    );
                    verified = check.inspectionComplete && check.canStart
                        && check.entryCount == task.entriesTotal
                        && check.declaredUncompressedBytes == task.bytesTotal;
                } catch (Throwable ex) {
                    Logger.warn("ArchiveTaskManager 发布阶段压缩任务核对失败 taskId=" + task.taskId
                        + ": " + ex.getMessage());
                }
            }
        }
        // Staging is cleaned in both outcomes, before the final state is written.
        cleanupStaging(task);
        if (verified) {
            task.resultKind = "complete";
            updateStatus(
                task,
                "completed",
                "completed_recovered"
            );
            return;
        }
        String resultKind = "partial";
        // If publishing had begun, each saved result counts as published or cleanup_pending,
        // otherwise as failed; missing or malformed results count as failed, and with nothing
        // published the result kind is none.
        if ("publishing".equals(task.phase)
            && task.results.length() > 0) {
            int published = 0;
            int failed = 0;
            for (int i = 0; i < task.results.length(); i++) {
                JSONObject result = task.results.optJSONObject(i);
                String status = result == null
                    ? "failed"
                    : result.optString("status", "failed");
                if ("published".equals(status)
                    || "cleanup_pending".equals(status)) {
                    published++;
                } else {
                    failed++;
                }
            }
            task.publishedTopLevelCount = published;
            task.failedTopLevelCount = failed;
            resultKind = published > 0
                ? "partial" : "none";
        }
        failTask(
            task,
            "interrupted",
            "INTERRUPTED_BY_SERVER_RESTART",
            "服务重启导致归档任务中断",
            resultKind
        );
    }

    /**
     * Drops finished tasks older than 24 hours and, for each client, the extra finished tasks
     * beyond 100 taken in SortComparator(1) order; records with pending staging are always kept.
     */
    public void pruneTasks() {
        long finishedLimit = System.currentTimeMillis()
            - 86400000L;
        HashMap<String, List<ArchiveTask>> terminalByClient =
            new HashMap<String, List<ArchiveTask>>();
        for (ArchiveTask task : tasks.values()) {
            if (!task.isTerminal()) {
                continue;
            }
            List<ArchiveTask> bucket = terminalByClient.get(task.ownerClientId);
            if (bucket == null) {
                bucket = new ArrayList<ArchiveTask>();
                terminalByClient.put(task.ownerClientId, bucket);
            }
            bucket.add(task);
        }
        for (List<ArchiveTask> clientTasks :
            terminalByClient.values()) {
            Collections.sort(clientTasks, new SortComparator(1));
            // With 103 finished tasks for one client excessive is 3, so the first three in sorted
            // order are removed by count.
            int excessive = Math.max(0,
                clientTasks.size() - 100);
            for (ArchiveTask task : clientTasks) {
                boolean expiredByCount = excessive > 0;
                boolean expiredByAge = task.updatedAt < finishedLimit;
                if (!expiredByCount && !expiredByAge) {
                    continue;
                }
                // A skipped task does not lower excessive, so the next task in order is taken by
                // count in its place.
                if (task.stagingPath != null && !task.stagingPath.isEmpty()) {
                    // staging 尚未清理完毕时保留任务记录。
                    continue;
                }
                tasks.remove(task.taskId);
                taskIdsByKey.remove(task.ownerClientId + "|" + task.clientOperationId);
                // The record file is deleted as well, so the task does not come back at the next
                // recovery.
                new File(taskDirectory(),
                    task.taskId + ".json"
                ).delete();
                if (expiredByCount) {
                    excessive--;
                }
            }
        }
    }

    public void failTask(
        ArchiveTask task,
        String state,
        String code,
        String message
    ) {
        // The public overload always records the result kind as partial.
        failTask(task, state, code, message, "partial");
    }

    private void failTask(
        ArchiveTask task,
        String state,
        String code,
        String message,
        String resultKind
    ) {
        // A null message falls back to the error code, and the phase becomes cleaning.
        task.errorCode = code;
        task.errorMessage = message != null ? message : code;
        task.resultKind = resultKind;
        updateStatus(task, state, "cleaning");
    }

    /**
     * All task records sit in file-tasks/archive under the runtime directory, one <taskId>.json
     * file per task.
     */
    public static File taskDirectory() {
        return new File(
            RuntimePaths.get().getDeviceValvivikDir(),
            "file-tasks/archive"
        );
    }

    public static void persistTask(ArchiveTask task) {
        File directory = taskDirectory();
        // If the directory cannot be created the record is not written and nothing is logged, and
        // the task keeps running in memory.
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }
        File file = new File(directory, task.taskId
            + ".json");
        try {
            FileTaskUtils.writeTaskRecord(
                file,
                task.toPersistentJson(),
                "ArchiveTaskManager"
            );
        } catch (Throwable ex) {
            // 写入失败只记录日志，任务继续运行。
            Logger.warn("ArchiveTaskManager 持久化归档任务失败 taskId="
                + task.taskId + ": " + ex.getMessage());
        }
    }

    /**
     * Called before each persist so the record's revision and updatedAt move with every change;
     * pruneTasks ages tasks by updatedAt.
     */
    public static void touchTask(ArchiveTask task) {
        task.updatedAt = System.currentTimeMillis();
        task.revision++;
    }

    /**
     * Deletes the task's staging file or directory and clears stagingPath once it is gone; a path
     * that still exists afterwards stays recorded for a later attempt.
     */
    public static void cleanupStaging(ArchiveTask task) {
        if (task.stagingPath == null || task.stagingPath.isEmpty()) {
            return;
        }
        File staging = new File(task.stagingPath);
        String compressName = ".valvivik-archive-"
            + task.taskId + ".part";
        String extractName = ".valvivik-extract-"
            + task.taskId + ".part";
        // Only the two exact names this task could have used are removed, so a changed record
        // cannot point the cleanup at another file.
        if (!compressName.equals(staging.getName())
            && !extractName.equals(staging.getName())) {
            Logger.warn("ArchiveTaskManager 拒绝清理未绑定的 staging taskId="
                + task.taskId);
            return;
        }
        if (!staging.exists()) {
            task.stagingPath = "";
            return;
        }
        // 先收集全部路径，再按逆序删除，保证子项先于父目录删除。
        ArrayDeque<File> directories = new ArrayDeque<File>();
        // The walk pushes every item onto directories as it is visited; parents are visited before
        // their children, so popping deletes children before their parents.
        ArrayDeque<File> stack = new ArrayDeque<File>();
        stack.push(staging);
        while (!stack.isEmpty()) {
            File current = stack.pop();
            directories.push(current);
            File[] children = current.isDirectory()
                ? current.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    stack.push(child);
                }
            }
        }
        while (!directories.isEmpty()) {
            directories.pop().delete();
        }
        // Deleting is not checked item by item; only the existence of the staging root decides
        // whether the path is cleared.
        if (!staging.exists()) {
            task.stagingPath = "";
        }
    }

    public static void checkTaskAccess(ArchiveTask task, String ownerClientId)
        throws ArchiveException {
        // A missing task is reported before ownership is checked; a null owner id is always
        // forbidden.
        if (task == null) {
            throw new ArchiveException("TASK_NOT_FOUND", "归档任务不存在");
        }
        if (ownerClientId == null || !ownerClientId.equals(task.ownerClientId)) {
            throw new ArchiveException(
                "TASK_ACCESS_FORBIDDEN",
                "无权访问该归档任务"
            );
        }
    }

    /**
     * Resolves a path against the allowed storage roots; a SecurityException becomes
     * STORAGE_INSTANCE_CHANGED and any other failure becomes PATH_OUTSIDE_STORAGE_ROOT with its
     * message.
     */
    public static StorageRootHandle resolveStorage(
        String path,
        boolean directory,
        String rootId,
        String token,
        long generation
    ) throws ArchiveException {
        try {
            return SharedFilePathPolicy.resolveGuarded(
                path,
                directory,
                rootId,
                token,
                generation
            );
        } catch (SecurityException ex) {
            throw new ArchiveException(
                "STORAGE_INSTANCE_CHANGED",
                "存储实例已变化"
            );
        } catch (Exception ex) {
            throw new ArchiveException(
                "PATH_OUTSIDE_STORAGE_ROOT",
                "路径不在可用存储范围: " + ex.getMessage(),
                ex
            );
        }
    }

    /**
     * Checks a request's parameters and paths against storage without touching the task maps; it
     * runs in createTask and again in runCompress before publishing.
     */
    public static void validateRequest(String operation, JSONObject request)
        throws ArchiveException {
        try {
            if ("compress".equals(operation)) {
                String parentPath = requireString("sourceDirectory", request);
                String targetParentPath = requireString("targetDirectory", request);
                StorageRootHandle parentHandle = resolveStorage(
                    parentPath,
                    true,
                    request.optString("sourceStorageRootId"),
                    request.optString("sourceStorageInstanceToken"),
                    request.optLong("storageGeneration", -1L)
                );
                StorageRootHandle targetParentHandle = resolveStorage(
                    targetParentPath,
                    true,
                    "",
                    request.optString("targetStorageInstanceToken"),
                    request.optLong("storageGeneration", -1L)
                );
                // Compression currently writes only into the directory the sources come from, so
                // both directories must resolve to the same file.
                if (!parentHandle.file.equals(targetParentHandle.file)) {
                    throw new ArchiveException(
                        "SOURCE_PARENT_MISMATCH",
                        "首期压缩目标必须是来源当前目录"
                    );
                }
                JSONArray sources = request.optJSONArray("sources");
                if (sources == null || sources.length() == 0
                    || sources.length() > 200) {
                    throw new ArchiveException("TOO_MANY_ITEMS", "压缩来源必须为 1 到 200 项");
                }
                String archiveName = requireString("archiveName", request);
                // The name must end in .zip, ignoring case, and must not start with .valvivik-, the
                // prefix used for staging names.
                if (!SharedFilePathPolicy.isSafeName(archiveName)
                    || archiveName.startsWith(".valvivik-")
                    || !archiveName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    throw new ArchiveException("INVALID_ARGUMENT", "ZIP 文件名非法或缺少 .zip 后缀");
                }
                HashSet<String> seen = new HashSet<String>();
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject source = sources.optJSONObject(i);
                    File sourceFile = source == null
                        ? null : new File(source.optString("path"));
                    // Each source's canonical parent must be the source directory itself, so
                    // nested paths and paths elsewhere are refused.
                    if (sourceFile == null || sourceFile.getParentFile() == null
                        || !sourceFile.getParentFile().getCanonicalFile().equals(parentHandle.file)) {
                        throw new ArchiveException("SOURCE_PARENT_MISMATCH", "所有压缩来源必须属于当前目录");
                    }
                    // Duplicates are found by canonical path, so two spellings of the same file
                    // also count as duplicates.
                    if (!seen.add(sourceFile.getCanonicalPath())) {
                        throw new ArchiveException("DUPLICATE_SOURCE", "压缩来源不能重复");
                    }
                }
            } else {
                String archivePath = requireString("archivePath", request);
                // Only one archive is accepted per request; an archivePaths key of any value is
                // refused.
                if (request.has("archivePaths")) {
                    throw new ArchiveException("INVALID_ARGUMENT", "解压不支持批量");
                }
                StorageRootHandle archiveParent = resolveStorage(
                    archivePath,
                    false,
                    request.optString("sourceStorageRootId"),
                    request.optString("sourceStorageInstanceToken"),
                    -1L
                );
                StorageRootHandle targetParentHandle = resolveStorage(
                    requireString("targetDirectory", request),
                    true,
                    "",
                    request.optString("targetStorageInstanceToken"),
                    -1L
                );
                // The archive's own directory must be the target directory, matching the
                // same-directory rule for compression.
                if (archiveParent.file.getParentFile() == null
                    || !archiveParent.file.getParentFile().equals(targetParentHandle.file)) {
                    throw new ArchiveException("SOURCE_PARENT_MISMATCH", "首期只能解压到 ZIP 当前目录");
                }
                String destinationMode = request.optString(
                    "destinationMode",
                    "same_name_directory"
                );
                if (!"same_name_directory".equals(destinationMode)
                    && !"current_directory".equals(destinationMode)) {
                    throw new ArchiveException("INVALID_ARGUMENT", "解压位置模式非法");
                }
            }
        } catch (ArchiveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ArchiveException("INVALID_ARGUMENT", "归档路径或参数非法: " + ex.getMessage(), ex);
        }
    }

    /**
     * Values are trimmed, so a value of only whitespace counts as missing, and the trimmed value
     * is returned.
     */
    public static String requireString(String key, JSONObject json) throws ArchiveException {
        String value = json.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new ArchiveException("INVALID_ARGUMENT", key + " 参数缺失");
        }
        return value;
    }

    /**
     * An empty or null cursor means offset 0; anything without the "ar1-" prefix or with bad hex
     * is rejected as INVALID_ARGUMENT.
     */
    public static int parseCursor(String value) throws ArchiveException {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            // 游标为 "ar1-" 加上与固定掩码异或后的十六进制偏移
            if (!value.startsWith("ar1-")) {
                throw new IllegalArgumentException();
            }
            return Math.max(
                0,
                Integer.parseInt(value.substring(4), 16) ^ 0x3ac5d1
            );
        } catch (Exception ex) {
            throw new ArchiveException("INVALID_ARGUMENT", "cursor 无效");
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                value.getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder out = new StringBuilder();
            for (byte item : digest) {
                out.append(String.format("%02x", item & 0xff));
            }
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hashes "taskId|token", with a null token hashed as empty, so the stored hash is tied to one
     * task id.
     */
    public static String tokenHash(String taskId, String token) {
        return sha256Hex(taskId + "|" + (token == null ? "" : token));
    }
}
