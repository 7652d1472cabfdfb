/*
 * Holds one file task's identity, storage expectations and progress, and converts it to and from
 * JSON. Identity fields are final, and most mutable fields are volatile so other threads see
 * updated values. A cancel token is also kept as a SHA-256 hash of taskId and token; fromJson
 * clears the plain token, so a restored task keeps only the hash. toJson emits the plain token
 * only on request and derives canCancel from isTerminal and the phase.
 */
package com.valvivik.scrcpy.transfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件事务任务状态。
 */
public final class FileTransferTask {
	public final String taskId;
	public final String operation;
	public final String ownerClientId;
	public final String clientOperationId;
	/**
	 * Never null: the constructor maps null to empty, and fromJson blanks it after hashing.
	 */
	public volatile String cancelToken;
	/**
	 * Lowercase hex from tokenHash, or a hash restored from JSON; unlike its neighbours it is not
	 * volatile.
	 */
	public String cancelTokenHash;
	public final String sourcePath;
	public final String targetDir;
	public final String conflictPolicy;
	public final long createdAt;
	public volatile long updatedAt;
	/**
	 * Read by TransferCancelCheck for every kind; volatile, so a write from one thread is visible
	 * to a worker polling it.
	 */
	public volatile boolean cancelled;
	public volatile String expectedSourceStorageInstanceToken = "";
	public volatile String expectedTargetStorageInstanceToken = "";
	/**
	 * -1 is the default for a new task and the fallback when the JSON has no value.
	 */
	public volatile long expectedStorageGeneration = -1L;
	public volatile String destinationPath = "";
	public volatile String tempPath = "";
	public volatile String tombstonePath = "";
	public volatile String sourceRootId = "";
	public volatile String targetRootId = "";
	public volatile String sourceMountInstanceId = "";
	public volatile String targetMountInstanceId = "";
	/**
	 * completed, failed and cancelled are terminal states; phase separately limits when cancelling
	 * is offered.
	 */
	public volatile String state = "queued";
	public volatile String phase = "queued";
	public volatile long revision = 1L;
	public volatile boolean publishAtomic;
	/**
	 * For both totals, -1 is the default and the fallback in fromJson, while the transferred and
	 * completed counters start at 0.
	 */
	public volatile long bytesTotal = -1L;
	public volatile long bytesTransferred;
	public volatile long filesTotal = -1L;
	public volatile long filesCompleted;
	public volatile String currentRelativePath = "";
	public volatile String errorCode = "";
	public volatile String errorMessage = "";
	public volatile long spareCounter;

	public FileTransferTask(String taskId0, String operation0, String ownerClientId0, String clientOperationId0,
			String cancelToken0, long createdAt0, String sourcePath0, String targetDir0, String conflictPolicy0) {
		taskId = taskId0;
		operation = operation0;
		ownerClientId = ownerClientId0;
		clientOperationId = clientOperationId0;
		cancelToken = cancelToken0 == null ? "" : cancelToken0;
		cancelTokenHash = tokenHash(taskId0, cancelToken0);
		sourcePath = sourcePath0;
		targetDir = targetDir0;
		conflictPolicy = conflictPolicy0;
		createdAt = createdAt0;
		// updatedAt starts equal to createdAt until progress changes it.
		updatedAt = createdAt0;
	}

	public static FileTransferTask fromJson(JSONObject object) {
		String cancelToken = object.optString("cancelToken", "");
		// Absent keys fall back to a copy operation, a legacy owner, a clientOperationId equal to
		// taskId, an error conflict policy and the current time as createdAt.
		FileTransferTask task = new FileTransferTask(
				object.optString("taskId", ""),
				object.optString("operation", "copy"),
				object.optString("ownerClientId", "legacy"),
				object.optString("clientOperationId", object.optString("taskId", "")),
				cancelToken,
				object.optLong("createdAt", System.currentTimeMillis()),
				object.optString("sourcePath", ""),
				object.optString("targetDir", ""),
				object.optString("conflictPolicy", "error")
		);
		task.destinationPath = object.optString("destinationPath", "");
		task.expectedSourceStorageInstanceToken = object.optString("expectedSourceStorageInstanceToken", "");
		task.expectedTargetStorageInstanceToken = object.optString("expectedTargetStorageInstanceToken", "");
		task.expectedStorageGeneration = object.optLong("expectedStorageGeneration", -1L);
		task.tempPath = object.optString("tempPath", "");
		task.tombstonePath = object.optString("tombstonePath", "");
		task.sourceRootId = object.optString("sourceRootId", "");
		task.targetRootId = object.optString("targetRootId", "");
		task.sourceMountInstanceId = object.optString("sourceMountInstanceId", "");
		task.targetMountInstanceId = object.optString("targetMountInstanceId", "");
		// A record with no state is restored as failed, which isTerminal treats as finished.
		task.state = object.optString("state", "failed");
		task.phase = object.optString("phase", "unknown");
		task.revision = object.optLong("revision", 1L);
		task.publishAtomic = object.optBoolean("publishAtomic", false);
		task.bytesTotal = object.optLong("bytesTotal", -1L);
		task.bytesTransferred = object.optLong("bytesTransferred", 0L);
		task.filesTotal = object.optLong("filesTotal", -1L);
		task.filesCompleted = object.optLong("filesCompleted", 0L);
		task.currentRelativePath = object.optString("currentRelativePath", "");
		task.errorCode = object.optString("errorCode", "");
		task.errorMessage = object.optString("errorMessage", "");
		// Falls back to createdAt, which may itself be the current-time default.
		task.updatedAt = object.optLong("updatedAt", task.createdAt);
		// The constructor hashed any stored plain token; that token is now dropped, and a stored
		// hash, when present, replaces the computed one.
		task.cancelToken = "";
		if (!object.optString("cancelTokenHash", "").isEmpty()) {
			task.cancelTokenHash = object.optString("cancelTokenHash");
		}
		return task;
	}

	public static String tokenHash(String taskId, String cancelToken) {
		// Hashes taskId, a '|' and the token with SHA-256 into 64 lowercase hex chars; for
		// example, byte 0x0A becomes "0a".
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(taskId + '|' + (cancelToken == null ? "" : cancelToken)).getBytes(StandardCharsets.UTF_8)
			);
			StringBuilder builder = new StringBuilder();
			for (byte value : digest) builder.append(String.format("%02x", value & 0xFF));
			return builder.toString();
		} catch (Exception e) {
			// Any failure, such as SHA-256 being unavailable, becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	public final boolean isTerminal() {
		return "completed".equals(state)
				|| "failed".equals(state)
				|| "cancelled".equals(state);
	}

	public final JSONObject toJson(boolean includeToken) {
		JSONObject object = new JSONObject();
		try {
			object.put("taskId", taskId);
			object.put("operation", operation);
			object.put("ownerClientId", ownerClientId);
			object.put("clientOperationId", clientOperationId);
			// Even with includeToken, an empty token is left out, so a task restored by fromJson
			// never writes one.
			if (includeToken && !cancelToken.isEmpty()) object.put("cancelToken", cancelToken);
			object.put("sourcePath", sourcePath);
			object.put("targetDir", targetDir);
			object.put("conflictPolicy", conflictPolicy);
			object.put("expectedSourceStorageInstanceToken", expectedSourceStorageInstanceToken);
			object.put("expectedTargetStorageInstanceToken", expectedTargetStorageInstanceToken);
			object.put("expectedStorageGeneration", expectedStorageGeneration);
			object.put("destinationPath", destinationPath);
			object.put("tempPath", tempPath);
			object.put("tombstonePath", tombstonePath);
			object.put("sourceRootId", sourceRootId);
			object.put("targetRootId", targetRootId);
			object.put("sourceMountInstanceId", sourceMountInstanceId);
			object.put("targetMountInstanceId", targetMountInstanceId);
			object.put("state", state);
			object.put("phase", phase);
			object.put("revision", revision);
			// false once terminal or in a publishing or source-deletion phase; for example, a
			// running task in phase publishing reports false.
			object.put("canCancel", !isTerminal()
					&& !"publishing".equals(phase)
					&& !"published".equals(phase)
					&& !"source_delete_intent".equals(phase)
					&& !"deleting_source".equals(phase));
			object.put("publishAtomic", publishAtomic);
			object.put("bytesTotal", bytesTotal);
			object.put("bytesTransferred", bytesTransferred);
			object.put("filesTotal", filesTotal);
			object.put("filesCompleted", filesCompleted);
			object.put("currentRelativePath", currentRelativePath);
			object.put("errorCode", errorCode);
			object.put("errorMessage", errorMessage);
			object.put("createdAt", createdAt);
			object.put("updatedAt", updatedAt);
			return object;
		} catch (JSONException e) {
			// JSONException is rethrown unchecked, so callers need no handling for it.
			throw new IllegalStateException("序列化文件任务失败", e);
		}
	}
}
