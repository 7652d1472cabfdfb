/*
 * Runs one of three jobs chosen by kind. Kind 0 runs a SettingsOperation that saves motion
 * settings. If the resulting ShellCommandRunner is marked cancelled, it queues kind 1 on the
 * coordinator's scheduler; otherwise it reports success with false. Kind 1 applies the saved
 * snapshot to the profile manager under the coordinator lock, publishes it through mouseConfig,
 * and on any failure puts the coordinator into an error state. Kind 2 deletes a transfer source
 * after checking its mount instance and marks the transfer as completed or failed. Every exit from
 * kinds 0 and 1 clears applyInProgress, except that kind 0 leaves it set when it hands off to kind
 * 1.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.transfer.FileTransferException;
import com.valvivik.scrcpy.transfer.FileTransferManager;
import com.valvivik.scrcpy.transfer.FileTransferTask;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;
import com.valvivik.scrcpy.util.SystemBinderWatchdog;
import storage.StorageRootHandle;
import storage.StorageRootProvider;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 按任务种类分派的后台任务：运动设置的保存与应用、传输源删除恢复及看门狗探测。
 */
public final class MotionSettingsTask implements Runnable {
    public final Object coordinator;
    public final Object request;
    public final Object callback;
    public final int kind;

    public MotionSettingsTask(Object coordinator, Object request, Object callback, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final BluetoothMouseInterceptCoordinator service =
                        (BluetoothMouseInterceptCoordinator) coordinator;
                final SettingsOperation operation = (SettingsOperation) request;
                final InterceptCallback callback = (InterceptCallback) this.callback;
                final AtomicBoolean applyInProgress = service.applyInProgress;
                ShellCommandRunner result;
                try {
                    result = operation.run();
                } catch (ExternalMouseMotionSettingsManager.SettingsException e) {
                    applyInProgress.set(false);
                    callback.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                            e.code, e.getMessage()
                    ));
                    return;
                } catch (Throwable t) {
                    Logger.error("BtMouseIntercept 运动设置写入异常", t);
                    applyInProgress.set(false);
                    callback.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                            "PERSISTENCE_FAILED",
                            "电视端运动设置保存失败"
                    ));
                    return;
                }
                // On the cancelled path, onSuccess is only called from kind 1, with true; the
                // direct path below passes false.
                if (result.cancelled) {
                    try {
                        // applyInProgress stays set while kind 1 is queued, and kind 1 clears it
                        // in its finally block.
                        service.scheduler.execute(new MotionSettingsTask(service, result, callback, 1));
                    } catch (RejectedExecutionException e) {
                        applyInProgress.set(false);
                        callback.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                                "INTERNAL_ERROR", "服务正在关闭"
                        ));
                    }
                    return;
                }
                applyInProgress.set(false);
                callback.onSuccess((MouseMotionSettings) result.process, false);
                return;
            }
            case 1: {
                final BluetoothMouseInterceptCoordinator service =
                        (BluetoothMouseInterceptCoordinator) coordinator;
                final ShellCommandRunner operation = (ShellCommandRunner) request;
                final InterceptCallback callback = (InterceptCallback) this.callback;
                try {
                    // Returning here still runs the finally block that clears applyInProgress.
                    if (service.closed) {
                        callback.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                                "INTERNAL_ERROR", "服务正在关闭"
                        ));
                        return;
                    }
                    synchronized (service.lock) {
                        // A rejection from applySnapshot is turned into an exception, so it takes
                        // the same failure path as a thrown error.
                        if (!service.profileManager.applySnapshot((MouseMotionSettings) operation.process)) {
                            throw new IllegalStateException("Reducer 拒绝运动设置应用");
                        }
                    }
                    // mouseConfig is updated only after the profile manager has accepted the
                    // snapshot.
                    service.mouseConfig.applyMotionUpdate(operation);
                    callback.onSuccess((MouseMotionSettings) operation.process, true);
                    return;
                } catch (Throwable t) {
                    Logger.error("BtMouseIntercept 运动设置运行态应用失败", t);
                    // 仅当已发布快照的版本较旧时才发布已保存的快照。
                    try {
                        // With a current revision of 4 and a saved revision of 5, the saved
                        // snapshot is published; at 5 or above nothing changes.
                        if (((MouseMotionSettings) service.mouseConfig.current).revision
                                < ((MouseMotionSettings) operation.process).revision) {
                            service.mouseConfig.applyMotionUpdate(operation);
                        }
                    } catch (Throwable publishFailure) {
                        Logger.error("BtMouseIntercept 运动设置失败快照发布异常", publishFailure);
                    }
                    final MouseStateSnapshot current = service.state;
                    // The new snapshot raises stateRevision by one, keeps enabled from the current
                    // state and sets the other boolean fields to false. It is broadcast before
                    // fail runs.
                    service.state = new MouseStateSnapshot(
                            service.sessionId,
                            current.stateRevision + 1L,
                            false,
                            current.enabled,
                            false,
                            "error",
                            false,
                            "MOTION_SETTINGS_APPLY_FAILED"
                    );
                    service.stateSink.broadcastMouseInterceptState(service.state);
                    service.fail("MOTION_SETTINGS_APPLY_FAILED");
                    // The caller receives RUNTIME_APPLY_FAILED rather than the state code, since
                    // the settings themselves were saved.
                    callback.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                            "RUNTIME_APPLY_FAILED",
                            "运动设置已保存，但当前运行态应用失败"
                    ));
                } finally {
                    service.applyInProgress.set(false);
                }
                return;
            }
            case 2: {
                final FileTransferManager manager = (FileTransferManager) coordinator;
                final File source = (File) request;
                final FileTransferTask completedTask = (FileTransferTask) callback;
                try {
                    // 删除前刷新存储快照，并确认源挂载实例未变化。
                    StorageRootProvider.INSTANCE.refreshSnapshot(false);
                    StorageRootHandle currentSource =
                            SharedFilePathPolicy.resolveWritableFile(source.getAbsolutePath());
                    // The mount instance id recorded in the task must equal the key resolved now.
                    // A mismatch throws and is handled by the catch below.
                    if (!completedTask.sourceMountInstanceId.equals(currentSource.key)) {
                        throw new FileTransferException(
                                "MOUNT_INSTANCE_CHANGED",
                                "源存储挂载实例已变化，拒绝恢复删除"
                        );
                    }
                    // A false result from deleteRecursively marks the task SOURCE_DELETE_PENDING
                    // instead of throwing.
                    if (FileTransferManager.deleteRecursively(source)) {
                        manager.markCompleted(completedTask, "completed", "completed_recovered");
                    } else {
                        manager.markFailed(
                                completedTask,
                                "failed",
                                "failed",
                                "SOURCE_DELETE_PENDING",
                                "目标已完成，原位置残留等待清理"
                        );
                    }
                } catch (Throwable t) {
                    // Any exception, including a mount mismatch, also marks SOURCE_DELETE_PENDING
                    // and appends the exception message.
                    manager.markFailed(
                            completedTask,
                            "failed",
                            "failed",
                            "SOURCE_DELETE_PENDING",
                            "目标已完成，为避免误删未自动清理原位置: " + t.getMessage()
                    );
                }
                return;
            }
        }
    }
}
