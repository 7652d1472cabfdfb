/*
 * Creates worker threads through GatewayUtils.newDaemonThread, taking the thread name from the
 * kind code fixed at construction, so one class serves several thread pools. Codes 0 to 9 each map
 * to their own name, and any other value, negative ones included, gets the file-transfer name.
 */
package archive.zip;

import app.batchdelete.DeleteTaskManager;
import app.home.HijackState;
import app.util.GatewayUtils;
import storage.StorageRootProvider;
import com.valvivik.scrcpy.transfer.FileTransferManager;

import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

public final class NamedThreadFactory implements ThreadFactory {

    /**
     * Selects the name on every newThread call; never changed after construction.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    // Some cases read a static field of the owning class first, which makes sure that class is initialized.
    @Override
    public final Thread newThread(Runnable runnable) {
        // Every kind passes true as the third argument and differs only in name: kind 4 yields a
        // thread named TouchTimeout, and kind 42 one named FileTransfer-Worker.
        switch (kind) {
            case 0: {
                return GatewayUtils.newDaemonThread(runnable, "ArchiveTask-Worker", true);
            }
            case 1: {
                return GatewayUtils.newDaemonThread(runnable, "BtMouse-Control", true);
            }
            case 2: {
                return GatewayUtils.newDaemonThread(runnable, "BtMouse-Profile", true);
            }
            case 3: {
                return GatewayUtils.newDaemonThread(runnable, "BtMouse-Settings", true);
            }
            case 4: {
                return GatewayUtils.newDaemonThread(runnable, "TouchTimeout", true);
            }
            case 5: {
                DeleteTaskManager manager = DeleteTaskManager.INSTANCE;
                return GatewayUtils.newDaemonThread(runnable, "BatchDelete-Worker", true);
            }
            case 6: {
                Pattern pattern = HijackState.PLACEHOLDER_PATTERN;
                return GatewayUtils.newDaemonThread(runnable, "HomeForegroundHijack", true);
            }
            case 7: {
                return GatewayUtils.newDaemonThread(runnable, "InputActionExecutor", true);
            }
            case 8: {
                return GatewayUtils.newDaemonThread(runnable, "MsgDispatcher-PendingTimeout", true);
            }
            case 9: {
                StorageRootProvider provider = StorageRootProvider.INSTANCE;
                return GatewayUtils.newDaemonThread(runnable, "StorageRoot-Watcher", true);
            }
            default: {
                FileTransferManager manager = FileTransferManager.INSTANCE;
                return GatewayUtils.newDaemonThread(runnable, "FileTransfer-Worker", true);
            }
        }
    }
}
