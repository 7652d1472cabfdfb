package app.dispatch;

import android.os.Looper;

import app.batchdelete.DeleteTaskManager;
import app.input2.InputActionExecutor;
import app.listing.BackgroundTask;
import archive.zip.ArchiveTaskManager;
import archive.zip.ExecutorTask;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseFactory;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.InterceptCoordinatorTask;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.handler.FileUploadHandler;
import com.valvivik.scrcpy.transfer.FileTransferManager;
import elbelor.ElbeLorSettings;
import elbelor.ElbeLorUpdater;
import storage.StorageRootProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Both builds and frees the lazily created services; kind selects which service.
 */
public final class ServiceInitializer implements ResourceFactory, ResourceReleaser {

    public final int kind;

    public final HandlerRegistry owner;

    public ServiceInitializer(HandlerRegistry owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object create() throws Exception {
        switch (this.kind) {
            case 1:
                InputActionExecutor executor = new InputActionExecutor();
                // The executor is also handed to the router as recoveryPending.
                owner.router.mediaSession = executor;
                return executor;
            case 2:
                // File upload needs the file runtime to be ready first.
                this.owner.fileRuntimeGate.get("binary:fileUpload");
                return new FileUploadHandler();
            case 3:
                ElbeLorSettings settings = ((ElbeLorUpdater) owner.elbeLorGate.get("cursor_overlay")).currentSettings;
                CursorManager[] result = new CursorManager[1];
                Throwable[] error = new Throwable[1];
                CountDownLatch latch = new CountDownLatch(1);
                BackgroundTask initCursorOnUiThread = new BackgroundTask(settings, result, error, latch, 3);
                // Running inline on the main thread is required. Posting and then waiting on the
                // latch from the main thread would block until the 5 s timeout.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    initCursorOnUiThread.run();
                } else if (!owner.mainHandler.post(initCursorOnUiThread)) {
                    throw new IllegalStateException("无法投递光标初始化任务");
                }
                // A timeout leaves the posted task still queued; only this call gives up.
                if (!latch.await(5000, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("光标初始化超时");
                }
                if (error[0] != null) {
                    Throwable th = error[0];
                    if (th instanceof Exception) {
                        throw ((Exception) error[0]);
                    }
                    throw new Exception(error[0]);
                }
                return result[0];
            // Every kind other than 1, 2, 3 and 5 ends up here, even though case 5 follows.
            default:
                StorageRootProvider.INSTANCE.startWatching(owner.context);
                FileTransferManager fileTransferManager = FileTransferManager.INSTANCE;
                fileTransferManager.listener = owner.context;
                // The initialized flag under the lock makes sure persisted tasks load only once
                // across calls.
                synchronized (fileTransferManager.lock) {
                    if (!fileTransferManager.initialized) {
                        fileTransferManager.initialized = true;
                        fileTransferManager.loadPersistedTasks();
                    }
                }
                DeleteTaskManager.INSTANCE.setListener(owner.context);
                ArchiveTaskManager.INSTANCE.setListener(owner.context);
                return Boolean.TRUE;
            case 5:
                // Bluetooth mouse needs both the input executor and the cursor to be ready first.
                InputActionExecutor guarded = (InputActionExecutor) owner.inputGate.get("bluetooth_mouse");
                owner.cursorGate.get("bluetooth_mouse");
                BluetoothMouseInterceptCoordinator coordinator = BluetoothMouseFactory.createInterceptor(guarded, owner.context);
                owner.router.bluetoothMouse = coordinator;
                InterceptCoordinatorTask task = new InterceptCoordinatorTask(coordinator, 0);
                coordinator.scheduler.execute(task);
                // One poll runs right away, then one every 500 ms after a 500 ms delay.
                coordinator.scheduler.scheduleWithFixedDelay(new InterceptCoordinatorTask(coordinator, 1), 500L, 500L, TimeUnit.MILLISECONDS);
                return coordinator;
        }
    }

    @Override // app.dispatch.ResourceReleaser
    public void release(Object value) throws InterruptedException {
        CursorManager manager = (CursorManager) value;
        CountDownLatch latch = new CountDownLatch(1);
        ExecutorTask release = new ExecutorTask(manager, latch, 11);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            release.run();
        } else if (owner.mainHandler.post(release)) {
            latch.await(5000, TimeUnit.MILLISECONDS);
        }
    }
}
