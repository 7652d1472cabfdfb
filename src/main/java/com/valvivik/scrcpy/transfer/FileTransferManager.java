/*
 * Runs long copy and move jobs for clients and records each job's progress on disk. Tasks live in
 * a lock-guarded map, with an index from client and operation id that turns repeated create
 * requests into the same task. Each task is saved as a JSON record, and unfinished records are
 * resolved after a restart. A transfer scans the source into a manifest (writeManifest), replays
 * it into the target while re-checking each source entry (copyTree, copyFile), and checks sizes
 * and totals (verifyManifest). For moves, deleteSourceAfterPublish then renames the source to a
 * tombstone and deletes it. Progress events are throttled and go to every client and to the
 * owner's session.
 */
package com.valvivik.scrcpy.transfer;

import com.valvivik.scrcpy.bluetoothmouse.MotionSettingsTask;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import archive.zip.JsonFileFilter;
import archive.zip.NamedThreadFactory;
import archive.zip.SortComparator;
import archive.zip.ExecutorTask;

import com.valvivik.scrcpy.filetask.FileIoPermit;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.OpenedRegularFile;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import storage.StorageRoot;
import storage.StorageRootHandle;
import storage.StorageRootProvider;

import app.dispatch.ClientManager;
import app.dispatch.SessionEventPublisher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device-side owner for all long-running file copy/move operations. */
public final class FileTransferManager {
    /**
     * The single shared instance; its task map, idempotency index and one worker thread are shared
     * by every caller.
     */
    public static final FileTransferManager INSTANCE = new FileTransferManager();
    /**
     * Error code that resolveGuardedStorage uses for every resolution failure except a
     * SecurityException.
     */
    private static final String STATUS_ROOT_MISMATCH = "PATH_OUTSIDE_STORAGE_ROOT";
    /**
     * createTask counts every non-terminal task, so a ninth active task overall, or a fifth for
     * one client, is refused.
     */
    private static final int MAX_ACTIVE_TASKS = 8;
    private static final int MAX_ACTIVE_TASKS_PER_CLIENT = 4;
    /**
     * pruneTasks keeps at most this many terminal tasks, however recent they are.
     */
    private static final int MAX_RETAINED_TASKS = 100;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; terminal tasks whose updatedAt is older than this are
     * dropped.
     */
    private static final long RETAINED_TASK_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Without force, notifyProgress sends at most one event per task in each 300 ms window, using
     * the task's spareCounter as the time of the last send.
     */
    private static final long PROGRESS_THROTTLE_MS = 300L;

    /**
     * Monitor for tasks and tasksByKey in createTask, getOwnedTask, listTasks, listTasksPage and
     * cancel.
     */
    public final Object lock = new Object();
    /**
     * Keyed by taskId in insertion order; terminal tasks stay here until pruneTasks removes them.
     */
    public final LinkedHashMap<String, FileTransferTask> tasks = new LinkedHashMap<>();
    /**
     * Maps "clientId|operationId" to taskId, so a retried create with the same operationId finds
     * the earlier task.
     */
    public final HashMap<String, String> tasksByKey = new HashMap<>();
    /**
     * One worker thread, so queued transfer runs execute one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(10));
    /**
     * Optional broadcast sink; notifyProgress reads it once into a local and skips the broadcast
     * when it is null.
     */
    public volatile ClientManager listener;
    public boolean initialized;

    /**
     * Validates the request, then does its work under the lock. It returns the earlier task for an
     * identical retry and rejects a differing retry. Otherwise it enforces the quotas, registers
     * and persists a new task, and queues it on the worker without waiting.
     */
    public final FileTransferTask createTask(String operation,
                                       String sourcePath,
                                       String targetDir,
                                       String conflictPolicy,
                                       String clientId,
                                       long clientInstanceGeneration,
                                       String operationId,
                                       String sourceStorageInstanceToken,
                                       String targetStorageInstanceToken) throws FileTransferException {
        // The comparison is case-sensitive, so only the exact strings "copy" and "move" pass.
        if (!"copy".equals(operation) && !"move".equals(operation)) {
            throw new FileTransferException("INVALID_OPERATION", "operation 只能是 copy 或 move");
        }
        // conflictPolicy and the two storage tokens are not checked here; the tokens may be null.
        if (isBlank(sourcePath) || isBlank(targetDir) || isBlank(clientId)
                || isBlank(operationId)) {
            throw new FileTransferException("INVALID_ARGUMENT", "文件任务参数缺失");
        }
        synchronized (lock) {
            // For example, client "c1" and operation "op7" give the key "c1|op7".
            String key = clientId + "|" + operationId;
            String existingId = tasksByKey.get(key);
            if (existingId != null) {
                FileTransferTask existing = tasks.get(existingId);
                // If the key still points at a task that was pruned from tasks, this falls through
                // and creates a fresh task, and the key is overwritten below.
                if (existing != null) {
                    // Null and empty tokens compare as equal, because both sides are normalised to
                    // "", the same way new tasks store them below.
                    boolean sameRequest = operation.equals(existing.operation)
                            && sourcePath.equals(existing.sourcePath)
                            && targetDir.equals(existing.targetDir)
                            && conflictPolicy.equals(existing.conflictPolicy)
                            && (sourceStorageInstanceToken == null ? "" : sourceStorageInstanceToken)
                                    .equals(existing.expectedSourceStorageInstanceToken == null
                                            ? "" : existing.expectedSourceStorageInstanceToken)
                            && (targetStorageInstanceToken == null ? "" : targetStorageInstanceToken)
                                    .equals(existing.expectedTargetStorageInstanceToken == null
                                            ? "" : existing.expectedTargetStorageInstanceToken)
                            && clientInstanceGeneration == existing.expectedStorageGeneration;
                    // An identical retry gets the same task object back, and nothing is queued
                    // again.
                    if (sameRequest) return existing;
                    throw new FileTransferException("IDEMPOTENCY_CONFLICT", "相同 operationId 的传输请求内容不同");
                }
            }
            // Counting under the same lock as the insertion stops two concurrent creates from both
            // passing the limit.
            int activeTasks = 0;
            int ownerActiveTasks = 0;
            for (FileTransferTask value : tasks.values()) {
                if (!value.isTerminal()) {
                    activeTasks++;
                    if (clientId.equals(value.ownerClientId)) ownerActiveTasks++;
                }
            }
            // Example: with 4 active tasks for client A and 2 for client B, a new request from A
            // fails (4 ≥ 4), while one from B succeeds (6 < 8 and 2 < 4).
            if (activeTasks >= MAX_ACTIVE_TASKS || ownerActiveTasks >= MAX_ACTIVE_TASKS_PER_CLIENT) {
                throw new FileTransferException("TASK_QUEUE_FULL", "文件任务队列已满，请等待已有任务完成");
            }
            long now = System.currentTimeMillis();
            String taskId = "ft-" + UUID.randomUUID();
            // The fifth constructor argument is two random UUID strings joined together, 72
            // characters in all.
            FileTransferTask task = new FileTransferTask(taskId, operation, clientId, operationId,
                    UUID.randomUUID().toString() + UUID.randomUUID(), now, sourcePath, targetDir, conflictPolicy);
            task.expectedSourceStorageInstanceToken = sourceStorageInstanceToken == null ? "" : sourceStorageInstanceToken;
            task.expectedTargetStorageInstanceToken = targetStorageInstanceToken == null ? "" : targetStorageInstanceToken;
            task.expectedStorageGeneration = clientInstanceGeneration;
            // The task is registered in both maps before it is queued, so any lookup made while
            // the worker runs finds it.
            tasks.put(taskId, task);
            tasksByKey.put(key, taskId);
            // Persisting before execute means a restart after queueing still finds a record to
            // recover.
            persistTask(task);
            // The ExecutorTask goes onto the single worker; createTask returns at once.
            executor.execute(new ExecutorTask(this, task, 15));
            return task;
        }
    }

    /**
     * The lookup is done under the lock and the ownership check outside it. An unknown id gives
     * TASK_NOT_FOUND before ownership is checked, and a blank clientId is always forbidden.
     */
    public final FileTransferTask getOwnedTask(String taskId, String clientId) throws FileTransferException {
        FileTransferTask task;
        synchronized (lock) {
            task = tasks.get(taskId);
        }
        if (task == null) throw new FileTransferException("TASK_NOT_FOUND", "文件任务不存在");
        if (isBlank(clientId) || !clientId.equals(task.ownerClientId)) {
            throw new FileTransferException("TASK_ACCESS_FORBIDDEN", "无权访问该文件任务");
        }
        return task;
    }

    /**
     * Lists tasks of every owner in map insertion order, pruning first so expired terminal tasks
     * are not returned.
     */
    public final JSONArray listTasks(boolean activeOnly) {
        JSONArray result = new JSONArray();
        synchronized (lock) {
            pruneTasks();
            for (FileTransferTask task : tasks.values()) {
                if (activeOnly && task.isTerminal()) continue;
                result.put(task.toJson(false));
            }
        }
        return result;
    }

    /**
     * Returns one page of a single owner's tasks, optionally only active ones or only those of one
     * operationId, along with a cursor for the next page.
     */
    public final org.json.JSONObject listTasksPage(String ownerClientId, boolean activeOnly,
                                             String operationId, String cursor,
                                             int limit) throws FileTransferException {
        if (isBlank(ownerClientId)) {
            throw new FileTransferException("INVALID_ARGUMENT", "clientInstanceId 缺失");
        }
        // The page cursor is the hex offset masked with a constant.
        int offset = 0;
        if (!isBlank(cursor)) {
            try {
                // A cursor is "ft2-" followed by hex. XOR with the same constant undoes the
                // encoding made below. A missing prefix or bad hex gives INVALID_ARGUMENT, and a
                // negative result is clamped to 0.
                if (!cursor.startsWith("ft2-")) throw new IllegalArgumentException();
                offset = Math.max(0, Integer.parseInt(cursor.substring(4), 16) ^ 0x6c91a7);
            } catch (Exception error) {
                throw new FileTransferException("INVALID_ARGUMENT", "cursor 无效");
            }
        }
        // A limit of zero or less means 20, and the result is clamped to 1..50: 0 → 20, 80 → 50, 7
        // → 7.
        int pageSize = Math.max(1, Math.min(limit > 0 ? limit : 20, 50));
        JSONArray result = new JSONArray();
        boolean truncated = false;
        synchronized (lock) {
            pruneTasks();
            // The values are copied before sorting, so the map's own order is untouched; the page
            // order comes from SortComparator(5).
            ArrayList<FileTransferTask> owned = new ArrayList<>(tasks.values());
            owned.sort(new SortComparator(5));
            int index = 0;
            for (FileTransferTask task : owned) {
                if (!ownerClientId.equals(task.ownerClientId)) continue;
                if (activeOnly && task.isTerminal()) continue;
                if (!isBlank(operationId) && !operationId.equals(task.clientOperationId)) continue;
                // index counts only tasks that pass the filters, so offset is a position in the
                // filtered list, not in the map.
                if (index++ < offset) continue;
                // The loop stops at the first match beyond a full page, so truncated means at
                // least one more match exists.
                if (result.length() >= pageSize) {
                    truncated = true;
                    break;
                }
                result.put(task.toJson(false));
            }
        }
        org.json.JSONObject response = new org.json.JSONObject();
        try {
            response.put("tasks", result);
            // The next offset is the old offset plus the number returned: offset 20 with 20
            // returned encodes 40. It is JSON null when nothing is left.
            response.put("nextCursor", truncated
                    ? "ft2-" + Integer.toHexString((offset + result.length()) ^ 0x6c91a7)
                    : org.json.JSONObject.NULL);
        } catch (Exception error) {
            throw new FileTransferException("INTERNAL_ERROR", "构建文件任务列表失败");
        }
        return response;
    }

    /**
     * Both the owner id and the cancel token must match. The hash of the supplied token is
     * compared with MessageDigest.isEqual, whose running time does not depend on where the bytes
     * first differ.
     */
    public final FileTransferTask cancel(String taskId, String clientId, String cancelToken) throws FileTransferException {
        FileTransferTask task;
        synchronized (lock) {
            task = tasks.get(taskId);
            if (task == null) throw new FileTransferException("TASK_NOT_FOUND", "文件任务不存在");
            // A wrong client and a wrong token give the same error code.
            if (!task.ownerClientId.equals(clientId)
                    || !MessageDigest.isEqual(task.cancelTokenHash.getBytes(StandardCharsets.UTF_8),
                    FileTransferTask.tokenHash(task.taskId, cancelToken).getBytes(StandardCharsets.UTF_8))) {
                throw new FileTransferException("TASK_CANCEL_FORBIDDEN", "只有创建任务的客户端可以取消");
            }
            // Cancelling a task that has already finished returns it unchanged, with no error.
            if (task.isTerminal()) return task;
            // From these three phases on, cancellation is refused; before them it only sets the
            // flag.
            if ("published".equals(task.phase) || "source_delete_intent".equals(task.phase)
                    || "deleting_source".equals(task.phase)) {
                throw new FileTransferException("TASK_COMMITTING", "任务已进入提交阶段，无法取消");
            }
            // Only the flag and state change here. The worker sees the flag through checkCancelled
            // between entries and chunks.
            task.cancelled = true;
            task.state = "cancelling";
            markUpdated(task);
            persistTask(task);
        }
        // The forced event is sent after the lock is released.
        notifyProgress(task, true);
        return task;
    }

    /**
     * Iterates tasks directly. listTasks and listTasksPage call it while holding the lock;
     * loadPersistedTasks calls it at load time.
     */
    public final void pruneTasks() {
        long cutoff = System.currentTimeMillis() - RETAINED_TASK_AGE_MS;
        ArrayList<FileTransferTask> terminal = new ArrayList<>();
        for (FileTransferTask task : tasks.values()) if (task.isTerminal()) terminal.add(task);
        // The first `excess` tasks in SortComparator(6) order are removed whatever their age.
        java.util.Collections.sort(terminal, new SortComparator(6));
        int excess = Math.max(0, terminal.size() - MAX_RETAINED_TASKS);
        for (FileTransferTask task : terminal) {
            // Example: with 103 terminal tasks, excess is 3. The first three in sorted order go,
            // and the rest go only if their updatedAt is before the cutoff.
            if (excess <= 0 && task.updatedAt >= cutoff) continue;
            tasks.remove(task.taskId);
            tasksByKey.remove(task.ownerClientId + "|" + task.clientOperationId);
            // Removes the task's JSON record and its manifest; the results of the deletes are
            // ignored.
            new File(new File(RuntimePaths.get().getDeviceValvivikDir(), "file-transfer/tasks"), task.taskId + ".json").delete();
            manifestFile(task.taskId).delete();
            if (excess > 0) excess--;
        }
    }

    /**
     * Rebuilds both maps from the JSON records in the tasks directory and resolves each
     * non-terminal task through recoverTask.
     */
    public final void loadPersistedTasks() {
        File dir = new File(RuntimePaths.get().getDeviceValvivikDir(), "file-transfer/tasks");
        FileTaskUtils.recoverTaskFiles(dir, "FileTransferManager");
        File[] files = dir.listFiles(new JsonFileFilter(4));
        // listFiles returns null when the directory is missing or unreadable; nothing is loaded in
        // that case.
        if (files == null) return;
        for (File file : files) {
            try {
                FileTransferTask task = FileTransferTask.fromJson(FileTaskUtils.readTaskRecord(file));
                tasks.put(task.taskId, task);
                tasksByKey.put(task.ownerClientId + "|" + task.clientOperationId, task.taskId);
                if (!task.isTerminal()) recoverTask(task);
            } catch (Throwable t) {
                Logger.warn("FileTransferManager 忽略损坏任务状态 " + file + ": " + t.getMessage());
            }
        }
        // Pruning after the load applies the retention limits to the restored tasks as well.
        pruneTasks();
    }

    /**
     * Decides from what is on disk. Target and tombstone both present: the deletion is resumed on
     * the worker. Target present on a move with the source still there: failed with
     * SOURCE_DELETE_PENDING. Target alone present: completed. No target: the temp copy is cleaned
     * up and the task fails.
     */
    public final void recoverTask(FileTransferTask task) {
        File target = isBlank(task.destinationPath) ? null : new File(task.destinationPath);
        File source = new File(task.sourcePath);
        File tombstone = isBlank(task.tombstonePath) ? null : new File(task.tombstonePath);
        // Example: a move whose destination and source both exist with no tombstone fails as
        // SOURCE_DELETE_PENDING, while a copy in the same state is marked completed_recovered.
        if (target != null && target.exists() && ((tombstone != null && tombstone.exists())
                || ("move".equals(task.operation) && source.exists()))) {
            if (tombstone != null && tombstone.exists()) {
                executor.execute(new MotionSettingsTask(this, tombstone, task, 2));
            } else {
                markFailed(task, "failed", "failed", "SOURCE_DELETE_PENDING", "目标已完成，原位置仍有源文件");
            }
            return;
        }
        if (target != null && target.exists()) {
            markCompleted(task, "completed", "completed_recovered");
            return;
        }
        // No published target exists, so the temp copy is removed where possible and the source is
        // left in place.
        cleanupTempTarget(task);
        markFailed(task, "failed", "failed", "INTERRUPTED_BY_SERVER_RESTART", "服务重启导致任务中断，源文件未删除");
    }

    /**
     * A string of only whitespace counts as blank.
     */
    public static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }

    /**
     * Trips on either the task's cancel flag or an interrupt of the current thread.
     */
    public static void checkCancelled(FileTransferTask task) throws CancelledException {
        if (task.cancelled || Thread.currentThread().isInterrupted()) throw new CancelledException(0);
    }

    /**
     * Replays the manifest in file order; writeManifest writes it parent-first, so directories are
     * created before their contents. Before each entry it checks cancellation and the mount, then
     * re-stats the source against the scanned identity and mtime. Directories are created, and
     * files are copied, stamped with their scanned mtime and counted.
     */
    public final void copyTree(FileTransferTask task, File currentSource, File currentTarget,
                          File manifest, FileIoPermit permit) throws ErrnoException, FileTransferException,
            CancelledException, InterruptedException {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(manifest));
        } catch (IOException error) {
            throw mapIoException("复制文件失败", error);
        }
        try (BufferedReader manifestReader = reader) {
                String line;
                while ((line = manifestReader.readLine()) != null) {
                    checkCancelled(task);
                    permit.yieldSlice(new TransferCancelCheck(task, 1));
                    // Each entry refreshes the storage snapshot and re-resolves both roots, so a
                    // removed or remounted volume stops the copy at the next entry.
                    verifyMountUnchanged(task);
                    TaskManifestEntry entry = TaskManifestEntry.parse(line);
                    // The empty path is the root entry itself, which maps straight to
                    // currentSource and currentTarget.
                    File source = entry.path.isEmpty() ? currentSource : new File(currentSource, entry.path);
                    File target = entry.path.isEmpty() ? currentTarget : new File(currentTarget, entry.path);
                    task.currentRelativePath = entry.path;
                    if (entry.isDirectory) {
                        StructStat current = Os.lstat(source.getAbsolutePath());
                        // The lstat identity (matchesStat) and File.lastModified must both equal
                        // the scanned values; any change since the scan aborts the task.
                        if (!entry.matchesStat(current) || source.lastModified() != entry.mtime) {
                            throw new FileTransferException("SOURCE_CHANGED", "扫描后源目录发生变化: " + entry.path);
                        }
                        // A directory that already exists at the target is accepted as it is.
                        if (!target.exists() && !target.mkdirs()) {
                            throw new FileTransferException("PERMISSION_DENIED", "无法创建目标目录: " + entry.path);
                        }
                        continue;
                    }
                    StructStat current = Os.lstat(source.getAbsolutePath());
                    if (!entry.matchesStat(current) || source.lastModified() != entry.mtime) {
                        throw new FileTransferException("SOURCE_CHANGED", "扫描后源文件发生变化: " + entry.path);
                    }
                    File parent = target.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) throw new FileTransferException("PERMISSION_DENIED", "无法创建目标目录");
                    copyFile(task, source, target, entry, permit);
                    // copyFile has closed its streams by now, so the mtime set here is the final
                    // one; its boolean result is ignored.
                    target.setLastModified(entry.mtime);
                    // Only files are counted; directories do not add to filesCompleted.
                    task.filesCompleted++;
                    notifyProgress(task, false);
                }
        } catch (FileTransferException e) {
            throw e;
        } catch (IOException error) {
            throw mapIoException("复制文件失败", error);
        }
    }

    /**
     * Copies one file in 256 KiB chunks. The opened handle's stat must match the manifest entry,
     * each chunk checks cancellation, and the output is fsynced. The source is then re-stated to
     * catch changes made during the read.
     */
    public final void copyFile(FileTransferTask task, File source, File target, TaskManifestEntry entry,
                          FileIoPermit permit) throws ErrnoException, FileTransferException,
            CancelledException, InterruptedException {
        byte[] buffer = new byte[256 * 1024];
        try (OpenedRegularFile open = FileTaskUtils.openRegularFile(source);
             FileInputStream in = open.stream;
             FileOutputStream out = new FileOutputStream(target)) {
            // Checks the stat of the handle that was actually opened, catching a file replaced
            // between the scan and the open.
            if (!entry.matchesStat(open.stat)) {
                throw new FileTransferException("SOURCE_CHANGED", "打开来源时身份已变化: " + entry.path);
            }
            int read;
            while ((read = in.read(buffer)) >= 0) {
                checkCancelled(task);
                permit.yieldSlice(new TransferCancelCheck(task, 4));
                // A zero-byte read writes nothing and loops again.
                if (read == 0) continue;
                out.write(buffer, 0, read);
                // The count runs across all files of the task, and bytes already written stay
                // counted if SOURCE_CHANGED is thrown later.
                task.bytesTransferred += read;
                notifyProgress(task, false);
            }
            out.flush();
            // sync pushes the data to storage before the final source check and before the task's
            // later steps run.
            out.getFD().sync();
            // A source that changed during the read fails the task even though the bytes were
            // already written.
            StructStat current = Os.lstat(source.getAbsolutePath());
            if (!entry.matchesStat(current) || source.lastModified() != entry.mtime) {
                throw new FileTransferException("SOURCE_CHANGED", "读取期间来源发生变化: " + entry.path);
            }
        } catch (IOException error) {
            throw mapIoException("复制文件失败: " + source.getName(), error);
        }
    }

    /**
     * Scans the tree by iterative depth-first search, writing each entry before its children. It
     * rejects symlinks, special files, bad names, case collisions and oversized FAT files. It
     * stops when the entry or size caps are crossed, updates the totals as it goes and persists
     * them at the end.
     */
    public final void writeManifest(FileTransferTask task, File root, StorageRoot storage, File manifest,
                               FileIoPermit permit) throws FileTransferException,
            CancelledException, IOException, InterruptedException {
        File parent = manifest.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new FileTransferException("IO_ERROR", "无法创建任务清单目录");
        ArrayDeque<File> stack = new ArrayDeque<>();
        stack.push(root);
        long entries = 0L, fileBytes = 0L, manifestBytes = 0L, files = 0L;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(manifest))) {
            while (!stack.isEmpty()) {
                checkCancelled(task);
                permit.yieldSlice(new TransferCancelCheck(task, 3));
                File file = stack.pop();
                StructStat current = lstatChecked(file);
                String relative = relativePath(root, file);
                if (OsConstants.S_ISDIR(current.st_mode)) {
                    // Each scanned directory's children are checked together here, so their names
                    // are validated again when each child is visited.
                    checkCaseCollisions(file, storage);
                    String line = manifestLine("D", relative, current.st_size, file.lastModified(), current);
                    // manifestBytes adds each line's UTF-8 length plus one for its line break.
                    writer.write(line); writer.newLine(); manifestBytes += line.getBytes(StandardCharsets.UTF_8).length + 1L;
                    File[] children = file.listFiles();
                    if (children == null) throw new FileTransferException("PERMISSION_DENIED", "无法读取目录: " + file.getName());
                    // Children are pushed in reverse, so listFiles order [a, b, c] is pushed c, b,
                    // a and a is popped first.
                    for (int i = children.length - 1; i >= 0; i--) stack.push(children[i]);
                } else if (OsConstants.S_ISREG(current.st_mode)) {
                    validateTargetName(file.getName(), storage, file.getAbsolutePath());
                    long size = file.length();
                    // 0xffffffff is 4,294,967,295 bytes, so a file of exactly 4 GiB
                    // (4,294,967,296) is rejected on these filesystem types.
                    if (isFatFilesystem(storage.fileSystemType) && size > 0xffffffffL) {
                        throw new FileTransferException("FILE_TOO_LARGE_FOR_FILESYSTEM", "FAT32 不支持超过 4GB 的单个文件: " + file.getName());
                    }
                    String line = manifestLine("F", relative, size, file.lastModified(), current);
                    writer.write(line); writer.newLine(); manifestBytes += line.getBytes(StandardCharsets.UTF_8).length + 1L; fileBytes += size; files++;
                } else throw new FileTransferException("SPECIAL_FILE_UNSUPPORTED", "不支持的特殊文件: " + file.getName());
                entries++;
                // The caps are 1,000,000 entries or 67,108,864 bytes (64 MiB) of manifest text.
                // They are checked after the entry is written, so the entry that crosses a cap is
                // already in the file.
                if (entries > 1000000L || manifestBytes > 67108864L) {
                    throw new FileTransferException("TASK_MANIFEST_TOO_LARGE", "目录规模超过当前设备可处理上限");
                }
                // The totals are updated live, so progress events show them growing during the
                // scan.
                task.filesTotal = files; task.bytesTotal = fileBytes; task.currentRelativePath = relative; notifyProgress(task, false);
            }
        }
        // The final totals are persisted once the writer is closed.
        task.filesTotal = files; task.bytesTotal = fileBytes; markUpdated(task); persistTask(task);
    }

    /**
     * Checks that every manifest entry exists under temp with the same kind and, for files, the
     * same length. It then checks that the file count and byte sum equal the task totals. File
     * contents are not compared. Cancellation is seen only through the check passed to yieldSlice.
     */
    public static void verifyManifest(FileTransferTask task, File temp, File manifest,
                                FileIoPermit permit) throws FileTransferException, IOException, InterruptedException {
        long verifiedBytes = 0L, verifiedFiles = 0L;
        try (BufferedReader reader = new BufferedReader(new FileReader(manifest))) {
            String line;
            while ((line = reader.readLine()) != null) {
                permit.yieldSlice(new TransferCancelCheck(task, 2));
                TaskManifestEntry entry = TaskManifestEntry.parse(line);
                File target = entry.path.isEmpty() ? temp : new File(temp, entry.path);
                if (!target.exists() || entry.isDirectory != target.isDirectory()) throw new FileTransferException("VERIFY_FAILED", "目标校验失败: " + entry.path);
                if (!entry.isDirectory) {
                    if (target.length() != entry.size) throw new FileTransferException("VERIFY_FAILED", "目标文件大小校验失败: " + entry.path);
                    verifiedBytes += target.length(); verifiedFiles++;
                }
            }
        }
        // Example: if the scan set 3 files and 900 bytes but the manifest lines sum to 2 files,
        // the task fails even when each entry passed.
        if (verifiedBytes != task.bytesTotal || verifiedFiles != task.filesTotal) throw new FileTransferException("VERIFY_FAILED", "目标目录汇总校验失败");
    }

    /**
     * For moves, after publishing. The whole live source must match the manifest exactly: no
     * extra, missing or changed items. Progress is persisted step by step (intent, tombstone path,
     * rename, identity check, deleting phase), then the tombstone is deleted, so a restart can
     * tell how far it got.
     */
    public static void deleteSourceAfterPublish(FileTransferTask task, File source)
            throws ErrnoException, FileTransferException, IOException {
        File manifest = manifestFile(task.taskId);
        HashMap<String, TaskManifestEntry> expected = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(manifest))) {
            String line;
            while ((line = reader.readLine()) != null) {
                TaskManifestEntry entry = TaskManifestEntry.parse(line);
                // If two lines share a path, the later line wins.
                expected.put(entry.path, entry);
            }
        }
        TaskManifestEntry rootEntry = expected.get("");
        if (rootEntry == null) throw new FileTransferException("VERIFY_FAILED", "移动源清单缺少根项目");
        ArrayDeque<File> stack = new ArrayDeque<>();
        stack.push(source);
        while (!stack.isEmpty()) {
            File file = stack.pop();
            String relative = relativePath(source, file);
            // Removing each visited path means a live item missing from the manifest shows up as
            // null here, while a scanned item no longer present stays in expected.
            TaskManifestEntry entry = expected.remove(relative);
            StructStat current = Os.lstat(file.getAbsolutePath());
            if (entry == null || !entry.matchesStat(current) || file.lastModified() != entry.mtime) {
                throw new FileTransferException("SOURCE_CHANGED", "发布后移动源发生变化: " + relative);
            }
            if (entry.isDirectory) {
                File[] children = file.listFiles();
                if (children == null) throw new FileTransferException("PERMISSION_DENIED", "无法复核移动源目录");
                for (File child : children) stack.push(child);
            }
        }
        if (!expected.isEmpty()) throw new FileTransferException("SOURCE_CHANGED", "发布后移动源缺少已扫描项目");

        // Persisted before any rename, so a restart sees the intent phase; cancel also refuses
        // from this phase.
        task.phase = "source_delete_intent";
        markUpdated(task);
        persistTask(task);
        verifyMountUnchanged(task);
        // The tombstone is a sibling in the same parent directory, so the rename stays within one
        // directory of the same filesystem.
        File tombstone = new File(source.getParentFile(), ".valvivik-move-delete-" + task.taskId);
        if (tombstone.exists()) throw new FileTransferException("SOURCE_DELETE_FAILED", "源清理临时项目已存在");
        // The tombstone path is persisted before the rename. This lets recoverTask resume the
        // deletion after a restart instead of reporting the source as pending.
        task.tombstonePath = tombstone.getAbsolutePath();
        persistTask(task);
        Os.rename(source.getAbsolutePath(), tombstone.getAbsolutePath());
        // Confirms that what was renamed is the scanned root. If not, it renames back only when
        // nothing has taken the source path.
        if (!rootEntry.matchesStat(Os.lstat(tombstone.getAbsolutePath()))) {
            if (!source.exists()) {
                try { Os.rename(tombstone.getAbsolutePath(), source.getAbsolutePath()); }
                catch (Throwable rollbackError) { /* rollback is best effort */ }
            }
            // Clearing the path stops recovery from deleting an item that is not the scanned
            // source.
            task.tombstonePath = "";
            persistTask(task);
            throw new FileTransferException("SOURCE_CHANGED", "源项目在进入安全删除阶段前被替换");
        }
        task.phase = "deleting_source";
        persistTask(task);
        // On failure tombstonePath stays recorded, so recoverTask can resume the deletion after a
        // restart.
        if (!deleteRecursively(tombstone)) {
            throw new FileTransferException("SOURCE_DELETE_FAILED", "目标已完成，但原项目删除失败");
        }
        task.tombstonePath = "";
        persistTask(task);
    }

    /**
     * Example: last send at 1000 ms; an unforced call at 1200 is dropped and one at 1300 is sent.
     * force skips the window and resets it. The timestamp is set before sending, so a failed send
     * still counts, and failures are only logged.
     */
    public final void notifyProgress(FileTransferTask task, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - task.spareCounter < PROGRESS_THROTTLE_MS) return;
        task.spareCounter = now;
        try {
            org.json.JSONObject event = new org.json.JSONObject();
            event.put("type", "fileTransferProgress");
            event.put("data", task.toJson(false));
            String message = event.toString();
            ClientManager manager = listener;
            if (manager != null) manager.broadcast(message);
            // The owner's session always gets the event; the broadcast goes out only when a
            // listener is set.
            SessionEventPublisher.INSTANCE.publish(task.ownerClientId, message);
        } catch (Throwable t) {
            Logger.warn("FileTransferManager 进度事件发布失败: " + t.getMessage());
        }
    }

    /**
     * The update, persist and notify run in that order, so the record on disk carries the new
     * revision before clients are told.
     */
    public final void markCompleted(FileTransferTask task, String state, String phase) {
        task.state = state;
        task.phase = phase;
        markUpdated(task); persistTask(task); notifyProgress(task, true);
    }

    /**
     * A null message is replaced by the code, so errorMessage is never null after this call.
     */
    public final void markFailed(FileTransferTask task, String state, String phase, String code, String message) {
        task.state = state; task.phase = phase; task.errorCode = code; task.errorMessage = message == null ? code : message;
        markUpdated(task); persistTask(task); notifyProgress(task, true);
    }

    /**
     * Refreshes the storage snapshot, re-resolves the source and target, and requires their keys
     * to equal the mount ids stored on the task. Any exception while resolving is also reported as
     * MOUNT_INSTANCE_CHANGED.
     */
    public static void verifyMountUnchanged(FileTransferTask task) throws FileTransferException {
        try {
            StorageRootProvider.INSTANCE.refreshSnapshot(false);
            StorageRootHandle current = SharedFilePathPolicy.resolveReadable(task.sourcePath);
            StorageRootHandle currentTarget = SharedFilePathPolicy.resolveWritableDirectory(task.targetDir);
            if (!task.sourceMountInstanceId.equals(current.key)
                    || !task.targetMountInstanceId.equals(currentTarget.key)) {
                throw new FileTransferException("MOUNT_INSTANCE_CHANGED", "传输期间存储设备已移除或重新挂载");
            }
        } catch (FileTransferException error) {
            throw error;
        } catch (Exception error) {
            throw new FileTransferException("MOUNT_INSTANCE_CHANGED", "传输期间存储设备已移除: " + error.getMessage());
        }
    }

    /**
     * Validates every child name. On FAT-like filesystems it also requires lowercased names to be
     * unique, so "Readme.txt" and "README.TXT" collide. An unreadable directory returns quietly
     * here; writeManifest then fails on its own listFiles.
     */
    public static void checkCaseCollisions(File directory, StorageRoot root) throws FileTransferException {
        File[] children = directory.listFiles();
        if (children == null) return;
        HashSet<String> keys = new HashSet<>();
        for (File child : children) {
            validateTargetName(child.getName(), root, child.getAbsolutePath());
            if (isFatLikeFilesystem(root.fileSystemType) && !keys.add(child.getName().toLowerCase(Locale.ROOT))) {
                throw new FileTransferException("TARGET_CASE_COLLISION", "目标文件系统存在大小写名称冲突: " + child.getName());
            }
        }
    }

    /**
     * Appending the separator stops "/a/photos2" from matching "/a/photos". Only directory sources
     * are checked, and paths are compared as absolute, not canonical, strings.
     */
    public static void checkNotRecursive(File source, File targetDir) throws FileTransferException {
        String sourcePath = source.getAbsolutePath();
        String targetPath = targetDir.getAbsolutePath();
        if (source.isDirectory() && (targetPath.equals(sourcePath) || targetPath.startsWith(sourcePath + File.separator))) {
            throw new FileTransferException("RECURSIVE_TARGET", "不能复制或移动到自身或子目录");
        }
    }

    /**
     * Assumes file lies under root: root /s/d and file /s/d/x/y give "x/y", and the root itself
     * gives "".
     */
    public static String relativePath(File root, File file) {
        if (root.equals(file)) return "";
        String prefix = root.getAbsolutePath() + File.separator;
        return file.getAbsolutePath().substring(prefix.length());
    }

    /**
     * Collects everything first using lstat, so a symlink is listed but never entered. It then
     * deletes in reverse collection order. Any failure returns false, and in the second phase some
     * items may already be gone.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) return true;
        ArrayDeque<File> stack = new ArrayDeque<>();
        ArrayList<File> delete = new ArrayList<>();
        stack.push(file);
        while (!stack.isEmpty()) {
            File current = stack.pop();
            delete.add(current);
            try {
                if (OsConstants.S_ISDIR(Os.lstat(current.getAbsolutePath()).st_mode)) {
                    File[] children = current.listFiles();
                    if (children == null) return false;
                    for (File child : children) stack.push(child);
                }
            } catch (Throwable t) { return false; }
        }
        // A parent is always collected before its children, so the reverse order deletes children
        // first.
        for (int i = delete.size() - 1; i >= 0; i--) {
            if (delete.get(i).exists() && !delete.get(i).delete()) return false;
        }
        return true;
    }

    /**
     * Resolves with the generation check: a SecurityException becomes STORAGE_INSTANCE_CHANGED and
     * any other failure becomes PATH_OUTSIDE_STORAGE_ROOT.
     */
    public static StorageRootHandle resolveGuardedStorage(long storageGeneration, String path, String root, boolean directory) throws FileTransferException {
        try {
            return SharedFilePathPolicy.resolveGuarded(path, directory, "", root, storageGeneration);
        } catch (SecurityException e) {
            throw new FileTransferException("STORAGE_INSTANCE_CHANGED", "存储实例已变化");
        } catch (Exception e) {
            throw new FileTransferException(STATUS_ROOT_MISMATCH, "文件路径不可用: " + e.getMessage());
        }
    }

    public static void validateTargetName(String name, StorageRoot root, String path) throws FileTransferException {
        // The name limit is in UTF-8 bytes and the path limit in chars: 100 CJK characters are 300
        // bytes and are rejected.
        if (name.getBytes(StandardCharsets.UTF_8).length > 255 || path.length() > 4096) {
            throw new FileTransferException("TARGET_PATH_TOO_LONG", "目标名称或路径过长: " + name);
        }
        // FAT-like filesystems also reject the nine reserved characters and names ending in a dot
        // or a space.
        if (isFatLikeFilesystem(root.fileSystemType)) {
            boolean invalid = false;
            for (int i = 0; i < name.length(); i++) if ("<>:\"/\\|?*".indexOf(name.charAt(i)) >= 0) invalid = true;
            if (invalid || name.endsWith(".") || name.endsWith(" ")) {
                throw new FileTransferException("TARGET_NAME_UNSUPPORTED", "目标文件系统不支持文件名: " + name);
            }
        }
    }

    /**
     * Case-insensitive match on vfat, fat or msdos; null gives false.
     */
    public static boolean isFatFilesystem(String type) {
        return type != null && (type.equalsIgnoreCase("vfat") || type.equalsIgnoreCase("fat")
                || type.equalsIgnoreCase("msdos"));
    }

    /**
     * Adds exfat and any type containing "ntfs" to the FAT types; null gives false.
     */
    public static boolean isFatLikeFilesystem(String type) {
        return isFatFilesystem(type) || type != null && (type.equalsIgnoreCase("exfat")
                || type.toLowerCase(Locale.ROOT).contains("ntfs"));
    }

    /**
     * Reject symlinks and special files explicitly instead of silently following them.
     */
    public static StructStat lstatChecked(File file) throws FileTransferException {
        // lstat does not follow links, so a symlink is reported as itself. Any failure other than
        // the two rejections is mapped to PERMISSION_DENIED.
        try {
            StructStat stat = Os.lstat(file.getAbsolutePath());
            if (OsConstants.S_ISLNK(stat.st_mode)) {
                throw new FileTransferException("SYMLINK_UNSUPPORTED", "暂不支持符号链接: " + file.getName());
            }
            if (!OsConstants.S_ISREG(stat.st_mode) && !OsConstants.S_ISDIR(stat.st_mode)) {
                throw new FileTransferException("SPECIAL_FILE_UNSUPPORTED", "不支持特殊文件: " + file.getName());
            }
            return stat;
        } catch (FileTransferException error) {
            throw error;
        } catch (Throwable error) {
            throw new FileTransferException("PERMISSION_DENIED", "无法读取文件属性: " + file.getName());
        }
    }

    /**
     * tempPath is cleared only when deleteRecursively succeeds.
     */
    public static void cleanupTempTarget(FileTransferTask task) {
        // errorCode is set on the task object only; nothing is persisted here.
        if (isBlank(task.tempPath)) return;
        try {
            if (deleteRecursively(new File(task.tempPath))) task.tempPath = "";
            else task.errorCode = "CANCELLED_WITH_RESIDUE";
        } catch (Throwable cleanupError) {
            task.errorCode = "CANCELLED_WITH_RESIDUE";
            Logger.warn("FileTransferManager 临时目标清理失败 taskId=" + task.taskId + ": " + cleanupError.getMessage());
        }
    }

    /**
     * Matches substrings of the lowercased message, with "space" checked first: "ENOSPC (No space
     * left on device)" gives INSUFFICIENT_SPACE. A null message becomes the text "null", and
     * unmatched errors keep the original as their cause.
     */
    public static FileTransferException mapIoException(String message, IOException error) {
        String text = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
        if (text.contains("space") || text.contains("enospc")) return new FileTransferException("INSUFFICIENT_SPACE", message + "：目标空间不足");
        if (text.contains("read-only") || text.contains("erofs")) return new FileTransferException("TARGET_READ_ONLY", message + "：目标存储为只读");
        if (text.contains("too large") || text.contains("efbig")) return new FileTransferException("FILE_TOO_LARGE_FOR_FILESYSTEM", message + "：文件过大");
        return new FileTransferException(message + "：" + error.getMessage(), error);
    }

    /**
     * Writes toJson(false) with cancelTokenHash added to the record. If the directory cannot be
     * created it returns silently, and any write failure is logged, not thrown.
     */
    public static void persistTask(FileTransferTask task) {
        File dir = new File(RuntimePaths.get().getDeviceValvivikDir(), "file-transfer/tasks");
        if (!dir.exists() && !dir.mkdirs()) return;
        File file = new File(dir, task.taskId + ".json");
        try {
            org.json.JSONObject json = task.toJson(false);
            try { json.put("cancelTokenHash", task.cancelTokenHash); }
            catch (Exception error) { throw new IllegalStateException("持久化文件任务失败", error); }
            FileTaskUtils.writeTaskRecord(file, json, "FileTransferManager");
        } catch (Throwable t) { Logger.warn("FileTransferManager 持久化任务失败 taskId=" + task.taskId + ": " + t.getMessage()); }
    }

    /**
     * Manifests sit beside the task records, under file-transfer/manifests, as taskId.manifest.
     */
    public static File manifestFile(String taskId) { return new File(new File(RuntimePaths.get().getDeviceValvivikDir(), "file-transfer/manifests"), taskId + ".manifest"); }

    /** One tab-separated manifest record: type, encoded path, size, mtime, device, inode and mode. */
    public static String manifestLine(String type, String relative, long size, long mtime, StructStat stat)
            throws UnsupportedEncodingException {
        // URL-encoding keeps tabs and line breaks inside names from breaking the record: "a b/c"
        // becomes "a+b%2Fc".
        return type + "\t" + URLEncoder.encode(relative, "UTF-8") + "\t" + size + "\t" + mtime + "\t" + stat.st_dev
                + "\t" + stat.st_ino + "\t" + stat.st_mode;
    }

    /**
     * Each update bumps revision once.
     */
    public static void markUpdated(FileTransferTask task) { task.updatedAt = System.currentTimeMillis(); task.revision++; }

    /**
     * A checked exception with no message; the int constructor ignores its argument and delegates
     * to the private one.
     */
    public static final class CancelledException extends Exception {
        public CancelledException(int ignored) {
            this();
        }

        private CancelledException() {
        }
    }
}
