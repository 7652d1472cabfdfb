/*
 * Holds the record of one batch delete: the request facts fixed at construction, plus the state,
 * phase, revision, progress count and per-item results that a worker changes while it runs.
 * fromJson rebuilds a task from the object that persistentJson writes, so both must use the same
 * key names; a record with no state or phase comes back as "interrupted". detailJson builds the
 * client view and derives its counts from summaryJson. persistentJson adds the storage identity,
 * items and digest to that view. Each method here that reads the results list locks the list
 * itself first.
 */
package app.batchdelete;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 删除任务事实。
 */
public final class BatchDeleteTask {
    public final String taskId;
    public final String ownerClientId;
    public final String clientOperationId;
    /**
     * Only this hash is written by persistentJson; the plain cancelToken field is never part of
     * the persisted object.
     */
    public final String cancelTokenHash;
    public final String sourceDirectory;
    public final String sourceStorageRootId;
    public final String sourceStorageInstanceToken;
    /**
     * fromJson sets this to -1 when the key is absent.
     */
    public final long storageGeneration;
    public final JSONArray items;
    public final String requestDigest;
    /**
     * Starts as "queued"; isTerminal treats completed, failed, cancelled and interrupted as final.
     */
    public volatile String state;
    public volatile String phase;
    public volatile long revision = 1L;

    /**
     * Index of the first item not yet handled: a worker resumes its loop from here, and canCancel
     * compares it with items.length().
     */
    public volatile int processedItems;

    public final long createdAt;
    public volatile long updatedAt;
    /**
     * Empty until set; detailJson includes it only when asked to and when it is non-empty.
     */
    public volatile String cancelToken = "";

    /**
     * Guarded by synchronizing on this list, which workers and the serializers below share.
     */
    public final ArrayList<DeleteItemResult> results = new ArrayList<>();
    public volatile boolean cancelRequested;

    public BatchDeleteTask(String taskId,
                    String ownerClientId,
                    String clientOperationId,
                    String cancelTokenHash,
                    String sourceDirectory,
                    String sourceStorageRootId,
                    String sourceStorageInstanceToken,
                    long storageGeneration,
                    JSONArray items,
                    String requestDigest,
                    long createdAt) {
        this.taskId = taskId;
        this.ownerClientId = ownerClientId;
        this.clientOperationId = clientOperationId;
        this.cancelTokenHash = cancelTokenHash;
        this.sourceDirectory = sourceDirectory;
        this.sourceStorageRootId = sourceStorageRootId;
        this.sourceStorageInstanceToken = sourceStorageInstanceToken;
        this.storageGeneration = storageGeneration;
        this.items = items;
        this.requestDigest = requestDigest;
        // A new task always starts queued; fromJson overwrites state and phase right after
        // construction.
        this.state = "queued";
        this.phase = "queued";
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    /**
     * Missing string keys become "" through optString, a missing items array becomes an empty one
     * so items.length() works, and a missing createdAt becomes the current time.
     */
    public static BatchDeleteTask fromJson(JSONObject object) {
        BatchDeleteTask task = new BatchDeleteTask(
                object.optString("taskId"),
                object.optString("ownerClientId"),
                object.optString("clientOperationId"),
                object.optString("cancelTokenHash"),
                object.optString("sourceDirectory"),
                object.optString("sourceStorageRootId"),
                object.optString("sourceStorageInstanceToken"),
                object.optLong("storageGeneration", -1L),
                object.optJSONArray("items") == null ? new JSONArray() : object.optJSONArray("items"),
                object.optString("requestDigest", ""),
                object.optLong("createdAt", System.currentTimeMillis()));
        // The "interrupted" default makes a record with no state terminal when it is loaded.
        task.state = object.optString("state", "interrupted");
        task.phase = object.optString("phase", "interrupted");
        task.revision = object.optLong("revision", 1L);
        task.processedItems = object.optInt("processedItems", 0);
        task.updatedAt = object.optLong("updatedAt", task.createdAt);
        // Results come back from the "resultPage" key that detailJson writes when
        // includeResultPage is true; entries that are not objects are skipped.
        JSONArray resultPage = object.optJSONArray("resultPage");
        if (resultPage != null) {
            for (int index = 0; index < resultPage.length(); index++) {
                JSONObject resultObject = resultPage.optJSONObject(index);
                if (resultObject != null) {
                    task.results.add(new DeleteItemResult(
                            resultObject.optString("path"),
                            resultObject.optString("status"),
                            resultObject.optString("errorCode"),
                            resultObject.optString("message")));
                }
            }
        }
        return task;
    }

    public boolean isTerminal() {
        return "completed".equals(state) || "failed".equals(state)
                || "cancelled".equals(state) || "interrupted".equals(state);
    }

    /**
     * Any status outside the five named cases, including "failed", counts as failed. Example:
     * results deleted, deleted, failed, cleanup_pending give deleted 2, failed 1, cleanupPending
     * 1.
     */
    public JSONObject summaryJson() {
        int deleted = 0;
        int failed = 0;
        int alreadyAbsent = 0;
        int cleanupPending = 0;
        int cancelledBeforeStart = 0;
        int interrupted = 0;
        synchronized (results) {
            for (DeleteItemResult result : results) {
                switch (result.status) {
                    case "deleted": deleted++; break;
                    case "already_absent": alreadyAbsent++; break;
                    case "cleanup_pending": cleanupPending++; break;
                    case "cancelled_before_start": cancelledBeforeStart++; break;
                    case "interrupted": interrupted++; break;
                    default: failed++; break;
                }
            }
        }
        JSONObject summary = new JSONObject();
        try {
            // The total counts request items, not results, so total minus the other counts is the
            // number of items with no result yet.
            summary.put("total", items.length());
            summary.put("deleted", deleted);
            summary.put("failed", failed);
            summary.put("alreadyAbsent", alreadyAbsent);
            summary.put("cleanupPending", cleanupPending);
            summary.put("cancelledBeforeStart", cancelledBeforeStart);
            summary.put("interrupted", interrupted);
        } catch (Exception exception) {
            // Wraps the checked JSON exception in an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException(exception);
        }
        return summary;
    }

    public JSONObject detailJson(boolean includeCancelToken, boolean includeResultPage) {
        JSONObject response = new JSONObject();
        try {
            response.put("taskId", taskId);
            response.put("ownerClientId", ownerClientId);
            response.put("clientOperationId", clientOperationId);
            if (includeCancelToken && !cancelToken.isEmpty()) {
                response.put("cancelToken", cancelToken);
            }
            response.put("sourceDirectory", sourceDirectory);
            response.put("state", state);
            response.put("phase", phase);
            response.put("revision", revision);
            // Example: with 5 items and processedItems at 5, cancel is reported as unavailable
            // even while the state is still running.
            response.put("canCancel", !isTerminal() && processedItems < this.items.length());
            response.put("totalItems", items.length());
            response.put("processedItems", processedItems);
            String resultKind;
            // Only result counts decide the kind. A terminal task is "partial" if any item failed,
            // is pending cleanup, was cancelled before it started or was interrupted; otherwise it
            // is "complete".
            if (!isTerminal()) {
                resultKind = "none";
            } else {
                JSONObject summary = summaryJson();
                resultKind = summary.optInt("failed") > 0
                        || summary.optInt("cleanupPending") > 0
                        || summary.optInt("cancelledBeforeStart") > 0
                        || summary.optInt("interrupted") > 0
                        ? "partial" : "complete";
            }
            response.put("resultKind", resultKind);
            response.put("summary", summaryJson());
            response.put("createdAt", createdAt);
            response.put("updatedAt", updatedAt);
            // Reports the last result when that item's path is no longer present as it was, so a
            // client can refresh it. The type comes from the first request item with the same
            // path, and only an expectedType of "directory" changes it from "file".
            synchronized (results) {
                if (!results.isEmpty()) {
                    DeleteItemResult finished = results.get(results.size() - 1);
                    if ("deleted".equals(finished.status)
                            || "already_absent".equals(finished.status)
                            || "cleanup_pending".equals(finished.status)) {
                        response.put("invalidatedPath", finished.path);
                        String invalidatedType = "file";
                        for (int index = 0; index < items.length(); index++) {
                            JSONObject item = items.optJSONObject(index);
                            if (item == null || !finished.path.equals(item.optString("path", ""))) {
                                continue;
                            }
                            if ("directory".equals(item.optString("expectedType", ""))) {
                                invalidatedType = "directory";
                            }
                            break;
                        }
                        response.put("invalidatedType", invalidatedType);
                    }
                }
            }
            if (includeResultPage) {
                // The page is copied under the lock, so it is a snapshot that a running worker
                // cannot change mid-iteration.
                JSONArray page = new JSONArray();
                synchronized (results) {
                    for (DeleteItemResult result : results) {
                        page.put(result.toJson());
                    }
                }
                response.put("resultPage", page);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("序列化删除任务失败", exception);
        }
        return response;
    }

    public JSONObject persistentJson() {
        // Built from detailJson with no cancel token but with the result page, which fromJson
        // reads back. The keys added below are the ones fromJson needs that the client view leaves
        // out.
        JSONObject object = detailJson(false, true);
        try {
            object.put("version", 1);
            object.put("cancelTokenHash", cancelTokenHash);
            object.put("sourceStorageRootId", sourceStorageRootId);
            object.put("sourceStorageInstanceToken", sourceStorageInstanceToken);
            object.put("storageGeneration", storageGeneration);
            object.put("items", items);
            object.put("requestDigest", requestDigest);
        } catch (Exception exception) {
            throw new IllegalStateException("持久化删除任务失败", exception);
        }
        return object;
    }

}
