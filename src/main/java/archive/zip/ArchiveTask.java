/*
 * Holds the state of one archive job. Identity fields are fixed at creation, and status, progress
 * and outcome fields are volatile, so one thread can update them while others read. toJson gives
 * the client-facing view, optionally with the cancel token. toPersistentJson adds the token hash,
 * request, staging path and results so fromJson can rebuild the task. fromJson restores neither
 * cancelToken nor cancelRequested, so a rebuilt task reports no token even when asked.
 */
package archive.zip;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArchiveTask {

    public volatile String resultKind = "none";
    public final String taskId;
    public final String operation;
    public final String ownerClientId;
    public final String clientOperationId;
    public final String cancelTokenHash;
    public final JSONObject request;
    public final long createdAt;
    public final JSONArray results = new JSONArray();
    /**
     * Empty means no token. toJson includes it only when asked and non-empty, and the persistent
     * form keeps only cancelTokenHash.
     */
    public volatile String cancelToken = "";
    public volatile String state = "queued";
    public volatile String phase = "queued";
    public volatile long revision = 1L;
    /**
     * Totals are -1 until set, while the processed counters start at 0.
     */
    public volatile long entriesTotal = -1L;
    public volatile long entriesProcessed;
    public volatile long bytesTotal = -1L;
    public volatile long bytesProcessed;
    public volatile long updatedAt;
    public volatile long lastProgressAt;
    public volatile String currentEntry = "";
    public volatile String outputPath = "";
    public volatile String stagingPath = "";
    public volatile String errorCode = "";
    public volatile String errorMessage = "";
    public volatile boolean cancelRequested;
    public volatile boolean publishAtomic;
    public volatile int renamedTopLevelCount;
    public volatile int publishedTopLevelCount;
    public volatile int failedTopLevelCount;

    public ArchiveTask(String taskId, String operation, String ownerClientId, String clientOperationId, String cancelTokenHash, JSONObject request, long createdAt) {
        this.taskId = taskId;
        this.operation = operation;
        this.ownerClientId = ownerClientId;
        this.clientOperationId = clientOperationId;
        this.cancelTokenHash = cancelTokenHash;
        this.request = request;
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    /**
     * Every field falls back to a default when absent. Missing state and phase become
     * 'interrupted', so isTerminal is true. createdAt becomes the current time, updatedAt becomes
     * createdAt, and a missing request becomes an empty object.
     */
    public static ArchiveTask fromJson(JSONObject json) {
        ArchiveTask task = new ArchiveTask(
                json.optString("taskId"),
                json.optString("operation"),
                json.optString("ownerClientId"),
                json.optString("clientOperationId"),
                json.optString("cancelTokenHash"),
                json.optJSONObject("request") == null ? new JSONObject() : json.optJSONObject("request"),
                json.optLong("createdAt", System.currentTimeMillis())
        );
        task.state = json.optString("state", "interrupted");
        task.phase = json.optString("phase", "interrupted");
        task.revision = json.optLong("revision", 1L);
        task.entriesTotal = json.optLong("entriesTotal", -1L);
        task.entriesProcessed = json.optLong("entriesProcessed", 0L);
        task.bytesTotal = json.optLong("bytesTotal", -1L);
        task.bytesProcessed = json.optLong("bytesProcessed", 0L);
        task.currentEntry = json.optString("currentEntry");
        task.outputPath = json.optString("outputPath");
        task.publishAtomic = json.optBoolean("publishAtomic", false);
        task.resultKind = json.optString("resultKind", "none");
        task.renamedTopLevelCount = json.optInt("renamedTopLevelCount", 0);
        task.publishedTopLevelCount = json.optInt("publishedTopLevelCount", 0);
        task.failedTopLevelCount = json.optInt("failedTopLevelCount", 0);
        task.errorCode = json.optString("errorCode");
        task.errorMessage = json.optString("errorMessage");
        task.stagingPath = json.optString("stagingPath");
        task.updatedAt = json.optLong("updatedAt", task.createdAt);
        JSONArray persisted = json.optJSONArray("results");
        // results is final, so saved entries are copied into it one by one; a missing or non-array
        // value leaves it empty.
        if (persisted != null) for (int index = 0; index < persisted.length(); index++) task.results.put(persisted.opt(index));
        return task;
    }

    /**
     * Any state string other than these four, including 'queued', counts as active.
     */
    public final boolean isTerminal() {
        return "completed".equals(state)
                || "failed".equals(state)
                || "cancelled".equals(state)
                || "interrupted".equals(state);
    }

    /**
     * Example: state 'running' with phase 'publishing' gives false, as does any terminal state,
     * while 'queued'/'queued' gives true.
     */
    public final boolean canCancel() {
        return !isTerminal() && !"publishing".equals(phase) && !"cleaning".equals(phase);
    }

    /**
     * canCancel is computed at call time, not stored; a failing put is rethrown as
     * IllegalStateException.
     */
    public final JSONObject toJson(boolean includeToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("taskId", taskId);
            json.put("operation", operation);
            json.put("ownerClientId", ownerClientId);
            json.put("clientOperationId", clientOperationId);
            if (includeToken && !cancelToken.isEmpty()) json.put("cancelToken", cancelToken);
            json.put("state", state);
            json.put("phase", phase);
            json.put("revision", revision);
            json.put("canCancel", canCancel());
            json.put("entriesTotal", entriesTotal);
            json.put("entriesProcessed", entriesProcessed);
            json.put("bytesTotal", bytesTotal);
            json.put("bytesProcessed", bytesProcessed);
            json.put("currentEntry", currentEntry);
            json.put("outputPath", outputPath);
            json.put("publishAtomic", publishAtomic);
            json.put("resultKind", resultKind);
            json.put("renamedTopLevelCount", renamedTopLevelCount);
            json.put("publishedTopLevelCount", publishedTopLevelCount);
            json.put("failedTopLevelCount", failedTopLevelCount);
            json.put("errorCode", errorCode);
            json.put("errorMessage", errorMessage);
            json.put("createdAt", createdAt);
            json.put("updatedAt", updatedAt);
            return json;
        } catch (Exception e) {
            throw new IllegalStateException("序列化归档任务失败", e);
        }
    }

    /**
     * Starts from toJson(false), so the cancel token is never persisted, then adds version 1 and
     * the fields fromJson reads back; the canCancel it also carries is ignored by fromJson.
     */
    public final JSONObject toPersistentJson() {
        JSONObject json = toJson(false);
        try {
            json.put("version", 1);
            json.put("cancelTokenHash", cancelTokenHash);
            json.put("request", request);
            json.put("stagingPath", stagingPath);
            json.put("results", results);
            return json;
        } catch (Exception e) {
            throw new IllegalStateException("持久化归档任务失败", e);
        }
    }
}
