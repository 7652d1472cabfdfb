/*
 * Runs one pass over a task's items: kind 0 performs the deletes, and any other kind settles items
 * left behind by an interrupted run. Both paths begin at task.processedItems, so a resumed task
 * skips items already handled. In kind 0, each item goes to SafeDelete.deleteSourceChecked with a
 * tombstone name built from the task id and item index, and each result is recorded through the
 * manager. The other path checks each item's recorded tombstonePath against the task's source
 * directory and the same name prefix, removes the tombstone tree while holding the shared file IO
 * permit, and ends the task as interrupted.
 */
package app.batchdelete;


import app.util.GatewayCallbacks;
import app.util.StartupStages;

import com.valvivik.scrcpy.filetask.FileIoGate;
import com.valvivik.scrcpy.filetask.FileIoPermit;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import storage.StorageRootHandle;

/**
 * 执行批量删除任务（kind 为 0），或在其他 kind 下清理中断任务遗留的安全删除占位。
 */
public final class BatchDeleteWorker implements Runnable {

    public final BatchDeleteTask task;

    /**
     * 0 selects deletion; every other value selects tombstone cleanup.
     */
    public final int kind;

    public final DeleteTaskManager manager;

    public BatchDeleteWorker(DeleteTaskManager manager, BatchDeleteTask task, int kind) {
        this.kind  = kind;
        this.manager = manager;
        this.task = task;
    }

    @Override public final void run() {
        switch (this.kind) {
                case 0:
                DeleteTaskManager manager = this.manager;
                final BatchDeleteTask task = this.task;
                try{
                // Marks the task as running before any item is touched.
                manager.finish(task, "running", "validating");
                for (int index = task.processedItems; index < task.items.length(); index++) {
                    // Cancellation is checked only between items, so an item already passed to
                    // SafeDelete runs to the end. Example: with 10 items and a cancel seen at
                    // index 4, items 4 to 9 get six cancelled_before_start results, and the task
                    // ends cancelled with phase completed.
                    if (task.cancelRequested) {
                        for (int remaining = index; remaining < task.items.length(); remaining++) {
                            final JSONObject item =
                                    task.items.optJSONObject(remaining);
                            manager.addResult(task, new DeleteItemResult(
                                    item == null ? "" : item.optString("path"),
                                    "cancelled_before_start", "CANCELLED", "已停止后续删除"));
                        }
                        manager.finish(task, "cancelled", "completed");
                        return;
                    }
                    final JSONObject item =
                            task.items.optJSONObject(index);
                    // A non-object entry gets a failed result with an empty path, and the loop
                    // goes on to the next item.
                    if (item == null) {
                        manager.addResult(task, new DeleteItemResult(
                                "", "failed", "INVALID_ARGUMENT", "删除项格式错误"));
                    } else {
                        // The phase is touched, persisted and published before the delete starts,
                        // so a restart during the delete finds the task marked tombstoning.
                        task.phase = "tombstoning";
                        DeleteTaskManager.touch(task);
                        DeleteTaskManager.persist(task);
                        manager.publishProgress(task, true);
                        // For example, index 3 gives ".valvivik-del-" plus the first 12 hex
                        // characters of SHA-256(taskId) plus "-3". Recovery matches this prefix,
                        // so both places must build it the same way.
                        final String tombstoneName =
                                ".valvivik-del-"
                                        + DeleteTaskManager
                                                .sha256Hex(task.taskId)
                                                .substring(0, 12)
                                        + "-"
                                        + index;
                        // Absent expectedSize or expectedModifiedTime become -1, and an absent
                        // expectedType or fileToken becomes "".
                        final DeleteItemResult result =
                                SafeDelete.deleteSourceChecked(
                                        item.optString("path"), task.sourceDirectory,
                                        item.optString("expectedType", ""),
                                        item.has("expectedSize")
                                                ? item.optLong("expectedSize", -1L)
                                                : -1L,
                                        item.optLong("expectedModifiedTime", -1L),
                                        task.sourceStorageRootId,
                                        task.sourceStorageInstanceToken,
                                        task.storageGeneration,
                                        item.optString("fileToken", ""),
                                        tombstoneName,
                                        new GatewayCallbacks(
                                                task, 5),
                                        new DeleteItemJournal(
                                                manager, item, task));
                        manager.addResult(task, result);
                        com.valvivik.scrcpy.util.Logger.info(
                                "BatchDeleteTaskManager item taskId="
                                        + task.taskId
                                        + " index="
                                        + index
                                        + " status="
                                        + result.status);
                    }
                }
                // Failures of single items do not change the outcome; a loop that reaches the end
                // always finishes the task as completed.
                manager.finish(task, "completed", "completed");
                }catch(final Throwable error){
                    com.valvivik.scrcpy.util.Logger.error("BatchDeleteTaskManager 批量删除任务异常 taskId="+task.taskId+" phase="+task.phase,error);
                    manager.finish(task,"failed",
                    "cleaning");
                }
                    return;
                default:
                final DeleteTaskManager manager1 = this.manager;
                final BatchDeleteTask task1 = this.task;
                // Same text as the kind 0 tombstone name without the index, so only tombstones
                // made for this task match.
                final String tombstonePrefix = ".valvivik-del-"
                            + DeleteTaskManager.sha256Hex(task1.taskId).substring(0, 12) + "-";
                    for (int index = task1.processedItems; index < task1.items.length(); index++) {
                        final JSONObject item = task1.items.optJSONObject(index);
                        final String path = item == null ? "" : item.optString("path", "");
                        final String tombstonePath =
                                item == null ? "" : item.optString("tombstonePath", "");
                        DeleteItemResult result;
                        // With no recorded tombstone, or with the file gone, the item is treated
                        // as never started before the restart.
                        if (tombstonePath.isEmpty() || !new java.io.File(tombstonePath).exists()) {
                            result = new DeleteItemResult(path, "interrupted", "INTERRUPTED_BY_SERVER_RESTART",
                                    "服务重启前尚未开始");
                        } else {
                        FileIoPermit permit = null;
                        try {
                            // Resolves the source directory against the stored storage identity;
                            // if that fails, the throwable is caught below and the item is left as
                            // cleanup_pending.
                            final StorageRootHandle source = SharedFilePathPolicy.resolveGuarded(
                                    task1.sourceDirectory,
                                    true,
                                    task1.sourceStorageRootId,
                                    task1.sourceStorageInstanceToken,
                                    task1.storageGeneration);
                            final java.io.File tombstone = new java.io.File(tombstonePath);
                            // A tombstone with no parent gets a null canonical parent, which then
                            // counts as a mismatch.
                            final java.io.File canonicalParent = tombstone.getParent() == null
                                    ? null
                                    : tombstone.getParentFile().getCanonicalFile();
                            // The tombstone must sit directly in the canonical source directory
                            // and carry this task's prefix, so the cleanup cannot delete a tree
                            // outside that directory.
                            if (canonicalParent == null || !canonicalParent.equals(source.file)
                                    || !tombstone.getName().startsWith(tombstonePrefix)) {
                                result = SafeDelete.failureResult(path,
                                        "TOMBSTONE_IDENTITY_MISMATCH", "安全删除占位与任务不匹配");
                            } else if (!tombstone.exists()) {
                                result = new DeleteItemResult(path, "deleted", "", "");
                            } else {
                                final FileIoGate gate = FileIoGate.SHARED;
                                final long waitStart = System.currentTimeMillis();
                                // 每 200ms 重试一次，直到获得共享文件 IO 许可
                                while (true) {
                                    final Semaphore permits = gate.semaphore;
                                    if (permits.tryAcquire(200L, TimeUnit.MILLISECONDS)) {
                                        break;
                                    }
                                }
                                // The permit records how long the wait took.
                                permit = new FileIoPermit(gate, System.currentTimeMillis() - waitStart);
                                SafeDelete.deleteTree(tombstone, permit,
                                        new StartupStages(13));
                                // Syncs the source directory after the delete so the removal is
                                // durable.
                                SafeDelete.syncFile(source.file);
                                result = new DeleteItemResult(path, "deleted", "", "");
                            }
                        } catch (final InterruptedException interrupted) {
                            // Restores the interrupt flag so the thread's owner can still see it.
                            Thread.currentThread().interrupt();
                            result = new DeleteItemResult(path, "cleanup_pending",
                                    "DELETE_CLEANUP_PENDING", "安全删除占位仍待清理");
                        } catch (final Throwable error) {
                            result = new DeleteItemResult(path, "cleanup_pending",
                                    "DELETE_CLEANUP_PENDING", "安全删除占位清理失败: " + error.getMessage());
                        } finally {
                            // Releases the permit only if it was acquired; every earlier exit
                            // leaves it null.
                            if (permit != null) {
                                permit.close();
                            }
                        }
                        }
                        // Results go straight onto the locked list here and processedItems is
                        // advanced here, so each item is persisted before the next one starts.
                        synchronized (task1.results) {
                            task1.results.add(result);
                        }
                        task1.processedItems++;
                        DeleteTaskManager.touch(task1);
                        DeleteTaskManager.persist(task1);
                    }
                    // The task always ends as interrupted with phase cleaning, whatever each
                    // item's outcome.
                    manager1.finish(task1, "interrupted", "cleaning");
        }
    }

}
