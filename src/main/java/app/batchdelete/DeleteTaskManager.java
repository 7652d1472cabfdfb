/*
 * Keeps the in-memory registry of batch delete tasks, persists each one as a JSON record in the
 * task directory and runs them on a two-thread executor. createTask validates a request,
 * deduplicates it by client and operation id, enforces the queue limits and submits a
 * BatchDeleteWorker. Workers report back through addResult and finish, which bump the revision,
 * rewrite the record and publish progress events. setListener must be called once so that stored
 * records are reloaded and unfinished tasks resubmitted. The maps are guarded by lock, while each
 * task's results list is guarded by the list itself.
 */
package app.batchdelete;

import archive.zip.JsonFileFilter;
import archive.zip.NamedThreadFactory;
import archive.zip.SortComparator;

import com.valvivik.scrcpy.delete.DeleteException;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dispatch.ClientManager;
import app.dispatch.SessionEventPublisher;

public final class DeleteTaskManager {
    /**
     * Counts only non-terminal tasks. With a pool of two threads, at most two run at once and the
     * rest wait in the executor queue.
     */
    private static final int MAX_GLOBAL_TASKS = 4;
    private static final int MAX_CLIENT_TASKS = 2;

    public static final DeleteTaskManager INSTANCE = new DeleteTaskManager();

    public final Object lock = new Object();
    /**
     * Insertion-ordered map of task id to task, pruned of finished tasks by prune.
     */
    public final LinkedHashMap<String, BatchDeleteTask> tasks = new LinkedHashMap<>();
    /**
     * Maps "clientInstanceId|clientOperationId" to a task id so that a repeated request finds its
     * earlier task.
     */
    public final HashMap<String, String> taskIdsByKey = new HashMap<>();
    /**
     * Time of the last published progress event per task id, used to throttle non-forced events.
     */
    public final HashMap<String, Long> lastProgressTimes = new HashMap<>();
    public final ExecutorService executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(5));
    public volatile ClientManager listener;
    /**
     * Guarded by lock, so stored tasks are reloaded only on the first setListener call.
     */
    public boolean started;

    /**
     * The listener is replaced on every call, but loading happens only once. loadPersistedTasks
     * runs inside lock because it fills the maps and calls prune.
     */
    public void setListener(ClientManager clientManager) {
        listener = clientManager;
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
            loadPersistedTasks();
        }
    }

    public JSONObject listTasks(String clientInstanceId, boolean activeOnly, String clientOperationId, String cursorValue, int maxLimit) throws DeleteException {
        if (clientInstanceId == null || clientInstanceId.isEmpty()) {
            throw new DeleteException("INVALID_ARGUMENT", "clientInstanceId 缺失");
        }
        // Cursors count matching tasks rather than map positions, so the same filters must be sent
        // with each page.
        int offset = decodeCursor(cursorValue);
        // A limit of zero or less defaults to 20, and anything above 50 is capped at 50.
        int safeLimit = Math.max(1, Math.min(maxLimit > 0 ? maxLimit : 20, 50));
        JSONArray taskArray = new JSONArray();
        boolean extraPage = false;
        synchronized (lock) {
            prune();
            ArrayList<BatchDeleteTask> sorted = new ArrayList<>(tasks.values());
            Collections.sort(sorted, new SortComparator(2));
            int position = 0;
            for (BatchDeleteTask batchDeleteTask : sorted) {
                if (!clientInstanceId.equals(batchDeleteTask.ownerClientId) || (activeOnly && batchDeleteTask.isTerminal())) {
                    continue;
                }
                if (clientOperationId != null && !clientOperationId.isEmpty() && !clientOperationId.equals(batchDeleteTask.clientOperationId)) {
                    continue;
                }
                int currentPosition = position;
                position++;
                // Skips the first offset matches. Once the page is full, one more match sets
                // extraPage, so nextCursor appears only when at least one further task exists.
                if (currentPosition < offset) {
                    continue;
                } else {
                    if (taskArray.length() >= safeLimit) {
                        extraPage = true;
                        break;
                    }
                    taskArray.put(batchDeleteTask.detailJson(false, false));
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("tasks", taskArray);
            // The cursor encodes the next offset XOR 0x5A17C3 in hex: an offset of 20 gives 0x14 ^
            // 0x5A17C3 = 0x5A17D7, so "bd1-5a17d7".
            result.put("nextCursor", extraPage ? "bd1-" + Integer.toHexString((offset + taskArray.length()) ^ 0x5A17C3) : JSONObject.NULL);
            return result;
        } catch (Exception e) {
            throw new DeleteException("构建任务列表失败", e);
        }
    }

    public void loadPersistedTasks() {
        // Recovery of the task files runs before the directory is listed, so only the records it
        // leaves behind are read.
        FileTaskUtils.recoverTaskFiles(taskDirectory(), "BatchDeleteTaskManager");
        File[] files = taskDirectory().listFiles(new JsonFileFilter(1));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                BatchDeleteTask loadedTask = BatchDeleteTask.fromJson(FileTaskUtils.readTaskRecord(file));
                String taskId = loadedTask.taskId;
                tasks.put(taskId, loadedTask);
                taskIdsByKey.put(loadedTask.ownerClientId + "|" + loadedTask.clientOperationId, taskId);
                // 未结束的任务重新提交执行.
                if (!loadedTask.isTerminal()) {
                    // Unfinished tasks are resubmitted with argument 1, while createTask submits
                    // new tasks with 0.
                    executor.execute(new BatchDeleteWorker(this, loadedTask, 1));
                }
            } catch (Throwable ignored) {
                Logger.warn("BatchDeleteTaskManager 忽略损坏的删除任务记录: " + file.getName());
            }
        }
        prune();
    }

    public void publishProgress(BatchDeleteTask task, boolean force) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Long last = lastProgressTimes.get(task.taskId);
            // Non-forced events for the same task are dropped if the last one was under 300 ms
            // ago. Forced events always go out and reset the timer.
            if (!force && last != null && now - last < 300) {
                return;
            }
            lastProgressTimes.put(task.taskId, now);
        }
        // Publishing happens outside lock. A failure is only logged and never reaches the worker
        // that reported progress.
        try {
            JSONObject event = new JSONObject();
            event.put("type", "batchDeleteTaskProgress");
            event.put("task", task.detailJson(false, false));
            String text = event.toString();
            ClientManager current = listener;
            if (current != null) {
                current.broadcast(text);
            }
            SessionEventPublisher.INSTANCE.publish(task.ownerClientId, text);
        } catch (Throwable e) {
            Logger.warn("BatchDeleteTaskManager 进度事件发布失败 taskId=" + task.taskId + ": " + e.getMessage());
        }
    }

    public JSONObject getResults(String taskId, String clientId, String cursorValue, int maxLimit) throws DeleteException {
        BatchDeleteTask task = getTask(taskId, clientId);
        int offset = decodeCursor(cursorValue);
        // The page size defaults to 50 and is capped at 200. An offset past the end yields an
        // empty page and a null nextCursor.
        int safeLimit = Math.max(1, Math.min(maxLimit > 0 ? maxLimit : 50, 200));
        JSONArray pageArray = new JSONArray();
        int totalSize;
        // Reads under the same monitor that addResult uses to append, so the size and the items
        // come from one consistent snapshot.
        synchronized (task.results) {
            totalSize = task.results.size();
            for (int index = offset; index < Math.min(totalSize, offset + safeLimit); index++) {
                pageArray.put(task.results.get(index).toJson());
            }
        }
        JSONObject detail = task.detailJson(false, false);
        try {
            detail.put("resultPage", pageArray);
            detail.put("nextCursor", offset + pageArray.length() < totalSize ? "bd1-" + Integer.toHexString((offset + pageArray.length()) ^ 0x5A17C3) : JSONObject.NULL);
            return detail;
        } catch (Exception e) {
            throw new DeleteException("构建删除结果失败", e);
        }
    }

    // 同一 clientInstanceId + clientOperationId 的重复请求返回已有任务.
    @SneakyThrows
    public BatchDeleteTask createTask(JSONObject request) {
        String clientInstanceId = requireString("clientInstanceId", request);
        String clientOperationId = requireString("clientOperationId", request);
        String sourceDirectory = requireString("sourceDirectory", request);
        String storageRootId = request.optString("sourceStorageRootId", "");
        String storageInstanceToken = request.optString("sourceStorageInstanceToken", "");
        long storageGeneration = request.optLong("storageGeneration", -1L);
        JSONArray items = request.optJSONArray("items");
        if (items == null || items.length() == 0) {
            throw new DeleteException("INVALID_ARGUMENT", "items 不能为空");
        }
        if (items.length() > 200) {
            throw new DeleteException("TOO_MANY_ITEMS", "单个删除任务最多 200 项");
        }
        JSONArray normalizedItems = new JSONArray();
        HashSet<String> seenPaths = new HashSet<>();
        File sourceDir;
        try {
            // Every item's parent is compared with this canonical directory, so
            // "/sdcard/A/./x.jpg" passes when sourceDirectory is "/sdcard/A".
            sourceDir = new File(sourceDirectory).getCanonicalFile();
        } catch (Exception e) {
            throw new DeleteException("INVALID_ARGUMENT", "来源目录非法");
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                throw new DeleteException("INVALID_ARGUMENT", "删除项格式错误");
            }
            String path = item.optString("path", "");
            try {
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent == null || !parent.getCanonicalFile().equals(sourceDir)) {
                    throw new DeleteException("SOURCE_PARENT_MISMATCH", "所有删除项必须属于同一目录");
                }
                // 规范路径相同的删除项只保留一次.
                if (seenPaths.add(file.getCanonicalPath())) {
                    JSONObject copy = new JSONObject(item.toString());
                    copy.put("path", file.getAbsolutePath());
                    normalizedItems.put(copy);
                }
            } catch (DeleteException e) {
                throw e;
            } catch (Exception e) {
                throw new DeleteException("INVALID_ARGUMENT", "删除项路径非法");
            }
        }
        // The fingerprint is built from the deduplicated items, so two requests that differ only
        // in a duplicate or "./" item get the same digest.
        String requestFingerprint = sha256Hex(sourceDirectory + "|" + storageRootId + "|" + storageInstanceToken + "|" + storageGeneration + "|" + normalizedItems.toString());
        if (request.toString().getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new DeleteException("REQUEST_TOO_LARGE", "批量删除请求超过 1 MiB");
        }
        try {
            // A SecurityException from the storage check is reported as a changed storage
            // instance. Any other failure means the directory is outside the root or not writable.
            SharedFilePathPolicy.resolveGuarded(sourceDirectory, true, storageRootId, storageInstanceToken, storageGeneration);
        } catch (SecurityException e) {
            throw new DeleteException("STORAGE_INSTANCE_CHANGED", "存储设备已变化");
        } catch (Exception e) {
            throw new DeleteException("PATH_OUTSIDE_STORAGE_ROOT", "来源目录不可写: " + e.getMessage());
        }
        synchronized (lock) {
            String key = clientInstanceId + "|" + clientOperationId;
            String existingId = taskIdsByKey.get(key);
            if (existingId != null) {
                BatchDeleteTask existing = tasks.get(existingId);
                if (existing != null) {
                    // A repeated operation id returns the existing task when the digests match, or
                    // when the stored digest is empty. A different payload is rejected. The
                    // comparison uses MessageDigest.isEqual.
                    if (!existing.requestDigest.isEmpty()) {
                        String stored = existing.requestDigest;
                        if (stored == null || requestFingerprint == null
                                || !MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), requestFingerprint.getBytes(StandardCharsets.UTF_8))) {
                            throw new DeleteException("IDEMPOTENCY_CONFLICT", "相同 operationId 的删除请求内容不同");
                        }
                    }
                    return existing;
                }
            }
            int activeTotal = 0;
            int activeForClient = 0;
            for (BatchDeleteTask task : tasks.values()) {
                if (!task.isTerminal()) {
                    activeTotal++;
                    if (clientInstanceId.equals(task.ownerClientId)) {
                        activeForClient++;
                    }
                }
            }
            // Example: with two unfinished tasks for this client, a third request is refused even
            // if the global count is below 4.
            if (activeTotal >= MAX_GLOBAL_TASKS || activeForClient >= MAX_CLIENT_TASKS) {
                throw new DeleteException("TASK_QUEUE_FULL", "删除任务队列已满，请稍后重试");
            }
            String taskId = "bdt-" + UUID.randomUUID();
            // Two random UUIDs are joined into the raw cancel token. The task is constructed with
            // its fingerprint, and cancel checks a presented token against that fingerprint.
            String cancelToken = UUID.randomUUID().toString() + UUID.randomUUID();
            long now = System.currentTimeMillis();
            BatchDeleteTask task = new BatchDeleteTask(taskId, clientInstanceId, clientOperationId, fingerprint(taskId, cancelToken),
                    sourceDirectory, storageRootId, storageInstanceToken, storageGeneration, normalizedItems, requestFingerprint, now);
            task.cancelToken = cancelToken;
            tasks.put(taskId, task);
            taskIdsByKey.put(key, taskId);
            // The record is written before the worker is submitted, so a restart during execution
            // still finds the task on disk.
            persist(task);
            executor.execute(new BatchDeleteWorker(this, task, 0));
            return task;
        }
    }

    public BatchDeleteTask getTask(String taskId, String clientId) throws DeleteException {
        synchronized (lock) {
            BatchDeleteTask task = tasks.get(taskId);
            checkAccess(task, clientId);
            return task;
        }
    }

    /**
     * A missing task and a task owned by another client give different error codes. A null client
     * id always counts as forbidden.
     */
    public static void checkAccess(BatchDeleteTask task, String clientInstanceId) throws DeleteException {
        if (task == null) {
            throw new DeleteException("TASK_NOT_FOUND", "删除任务不存在");
        }
        if (clientInstanceId == null || !clientInstanceId.equals(task.ownerClientId)) {
            throw new DeleteException("TASK_ACCESS_FORBIDDEN", "无权访问该删除任务");
        }
    }

    /**
     * The results list is locked only for the append. processedItems is then incremented and the
     * record rewritten after every single item, with throttled progress.
     */
    public void addResult(BatchDeleteTask task, DeleteItemResult result) {
        synchronized (task.results) {
            task.results.add(result);
        }
        task.processedItems++;
        touch(task);
        persist(task);
        publishProgress(task, false);
    }

    public void finish(BatchDeleteTask task, String state, String errorCode) {
        task.state = state;
        // The errorCode argument is stored in the task's phase field.
        task.phase = errorCode;
        touch(task);
        persist(task);
        // Forced, so the final state is published even within 300 ms of the last progress event.
        publishProgress(task, true);
    }

    public BatchDeleteTask cancel(String taskId, String clientInstanceId, String cancelToken) throws DeleteException {
        synchronized (lock) {
            BatchDeleteTask task = tasks.get(taskId);
            checkAccess(task, clientInstanceId);
            // A null token is hashed as the empty string, so it fails unless the stored hash was
            // made that way.
            String providedHash = fingerprint(task.taskId, cancelToken);
            if (task.cancelTokenHash == null || providedHash == null
                    || !MessageDigest.isEqual(task.cancelTokenHash.getBytes(StandardCharsets.UTF_8), providedHash.getBytes(StandardCharsets.UTF_8))) {
                throw new DeleteException("TASK_CANCEL_FORBIDDEN", "取消凭据无效");
            }
            // A terminal task is returned unchanged. Otherwise only the cancel flag and the
            // "cancelling" state are set, and the worker is not interrupted here.
            if (!task.isTerminal()) {
                task.cancelRequested = true;
                task.state = "cancelling";
                touch(task);
                persist(task);
                publishProgress(task, true);
            }
            return task;
        }
    }

    public static int decodeCursor(String cursorValue) throws DeleteException {
        if (cursorValue == null || cursorValue.isEmpty()) {
            return 0;
        }
        try {
            if (!cursorValue.startsWith("bd1-")) {
                throw new IllegalArgumentException();
            }
            // XOR with the same mask undoes the encoding: "bd1-5a17d7" parses to 0x5A17D7, which
            // gives 20. Non-hex text or a value beyond int range becomes INVALID_ARGUMENT, and
            // negative results clamp to 0.
            return Math.max(0, Integer.parseInt(cursorValue.substring(4), 16) ^ 0x5A17C3);
        } catch (Exception e) {
            throw new DeleteException("INVALID_ARGUMENT", "cursor 无效");
        }
    }

    public static String requireString(String name, JSONObject json) throws DeleteException {
        // Returns the trimmed value, so a field of only spaces counts as missing.
        String value = json.optString(name, "").trim();
        if (value.isEmpty()) {
            throw new DeleteException("INVALID_ARGUMENT", name + " 参数缺失");
        }
        return value;
    }

    public static void touch(BatchDeleteTask task) {
        task.updatedAt = System.currentTimeMillis();
        // The revision goes up by one on every change, letting clients order successive snapshots
        // of a task.
        task.revision++;
    }

    public static void persist(BatchDeleteTask task) {
        File directory = taskDirectory();
        // If the directory cannot be created, the record is silently not written. Write failures
        // are logged and never thrown to the caller.
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }
        File file = new File(directory, task.taskId + ".json");
        try {
            FileTaskUtils.writeTaskRecord(file, task.persistentJson(), "BatchDeleteTaskManager");
        } catch (Throwable e) {
            Logger.warn("BatchDeleteTaskManager 持久化失败 taskId=" + task.taskId + ": " + e.getMessage());
        }
    }

    // 调用方需持有 lock. 每个客户端只保留最近 100 个已结束任务, 超过一天的已结束任务也会清除.
    public void prune() {
        long now = System.currentTimeMillis();
        HashMap<String, List<BatchDeleteTask>> byClient = new HashMap<>();
        for (BatchDeleteTask task : tasks.values()) {
            // Unfinished tasks are never pruned, whatever their age.
            if (!task.isTerminal()) continue;
            List<BatchDeleteTask> list = byClient.get(task.ownerClientId);
            if (list == null) {
                list = new ArrayList<>();
                byClient.put(task.ownerClientId, list);
            }
            list.add(task);
        }
        for (List<BatchDeleteTask> expired : byClient.values()) {
            Collections.sort(expired, new SortComparator(3));
            // Example: 103 finished tasks for one client give excessCount 3. The first three in
            // sorted order are removed regardless of age, and the others are removed only if older
            // than 86,400,000 ms.
            int excessCount = Math.max(0, expired.size() - 100);
            for (BatchDeleteTask _t : expired) {
                if (excessCount <= 0 && _t.updatedAt >= now - 24 * 60 * 60 * 1000L) continue;
                tasks.remove(_t.taskId);
                taskIdsByKey.remove(_t.ownerClientId + "|" + _t.clientOperationId);
                // Each removal also deletes the stored record, the key mapping and the throttle
                // timestamp, so a pruned operation id can create a new task.
                new File(taskDirectory(), _t.taskId + ".json").delete();
                lastProgressTimes.remove(_t.taskId);
                if (excessCount > 0) excessCount--;
            }
        }
    }

    public static File taskDirectory() {
        return new File(RuntimePaths.get().getDeviceValvivikDir(), "file-tasks/delete");
    }

    public static String sha256Hex(String raw) {
        try {
            java.security.MessageDigest sd = java.security.MessageDigest.getInstance("SHA-256");
            byte[] dg = sd.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Produces 64 lowercase hex characters. A missing SHA-256 provider surfaces as an
            // IllegalStateException.
            for (byte b : dg) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 取消凭据指纹 = sha256Hex(taskId|cancelToken).
    public static String fingerprint(String taskId, String cancelToken) {
        return sha256Hex(taskId + '|' + (cancelToken == null ? "" : cancelToken));
    }
}
