package app.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.HandlerProvider;
import app.dispatch.MessageHandler;
import app.dispatch.ResourceFactory;
import app.dispatch.ResourceReleaser;
import app.input2.InputActionExecutor;
import app.runtime.AbiEntry;
import app.runtime.ActiveRuntime;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeManifest;
import app.service.FileHttpServer;
import app.identity.UdpDiscovery;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.filetask.CancelCheck;
import com.valvivik.scrcpy.gateway.GatewayStorageRootSnapshotSynchronizer;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.handler.ArchiveHandler;
import com.valvivik.scrcpy.handler.BatchDeleteHandler;
import com.valvivik.scrcpy.handler.DeviceOwnerCompatMaintenance;
import com.valvivik.scrcpy.handler.FileTransferHandler;
import com.valvivik.scrcpy.handler.FileUploadHandler;
import com.valvivik.scrcpy.handler.RemoteFileDownloadHandler;
import com.valvivik.scrcpy.handler.StorageRootsHandler;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.PackageInstallerRecoveryGate;
import com.valvivik.scrcpy.util.SystemBinderWatchdog;

import elbelor.ElbeLorUpdater;

import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import storage.StorageRootProvider;

/**
 * Each method reads taskId differently. runStartupStage uses 0 to 6, release uses 19, 20, 22, 23
 * and a default, and provideHandler uses 14 to 17 and a default. create and isCancelled ignore it.
 */
public final class StartupStages implements CancelCheck, HandlerProvider, ResourceReleaser, ResourceFactory {

    public final int taskId;

    public StartupStages(int taskId) { this.taskId = taskId; }

    @Override
    public final boolean isCancelled() {
        // This check never reports cancellation.
        return false;
    }

    @Override
    public final Object create() {
        // Every call builds a new updater with its own store.
        return new ElbeLorUpdater(new ElbeLorStore(0));
    }

    @Override
    public final void release(Object resource) {
        switch (taskId) {
            case 19 -> {
                FileUploadHandler handler = (FileUploadHandler) resource;
            }
            case 20 -> ((InputActionExecutor) resource).shutdown();
            case 22 -> {
                ElbeLorUpdater updater = (ElbeLorUpdater) resource;
            }
            case 23 -> ((BluetoothMouseInterceptCoordinator) resource).close();
            // The scheduler is swapped out under provider.lock, so only one caller gets a non-null
            // scheduler to shut down. shutdownNow then runs outside the lock.
            default -> {
                ExecutorService scheduler;
                StorageRootProvider provider = StorageRootProvider.INSTANCE;
                synchronized (provider.lock) {
                    scheduler = provider.scheduler;
                    provider.scheduler = null;
                    provider.listener = null;
                }
                if (scheduler != null) {
                    scheduler.shutdownNow();
                }
            }
        }
    }

    public final void runStartupStage() {
        switch (taskId) {
            case 0 -> {
                Logger.info("[Startup] stage=discovery start");
                Logger.info("Discovery Services:");
                boolean udpReady = false;
                try {
                    // This replaces any earlier Main.identityProvider, which is what the shutdown
                    // path stops.
                    Main.identityProvider = new UdpDiscovery(0);
                    Main.identityProvider.start();
                    UdpDiscovery identityProvider = Main.identityProvider;
                    DatagramSocket socket = identityProvider.socket;
                    // A start() that returns without a running flag and an open socket counts as a
                    // failure.
                    udpReady = identityProvider.running && socket != null && !socket.isClosed();
                    if (!udpReady) {
                        throw new IllegalStateException("UDP bind 返回后未进入运行状态");
                    }
                    Logger.info("  • UDP Discovery: ✅ STARTED (port 19871)");
                    Logger.info("[Startup] UDP_READY port=19871 running=true");
                } catch (Exception e) {
                    Logger.error("  • UDP Discovery: ❌ FAILED: " + e.getMessage());
                    GatewayUtils.logError(e, new StringBuilder("[Startup] UDP_FAILED port=19871 error="));
                }
                Logger.info("  连接设备发现状态: UDP=" + (udpReady ? "开启" : "未开启"));
                String status = udpReady ? "success" : "fail";
                Logger.info("[Startup] stage=discovery " + status + " udp=" + udpReady);
                System.out.println();
                // The throw comes after the summary lines, so they are logged whether the stage
                // succeeds or fails.
                if (!udpReady) {
                    throw new IllegalStateException("UDP 19871 未就绪");
                }
            }
            case 1 -> {
                Logger.info("[Startup] stage=http_file_server start port=19872");
                Logger.info("HTTP File Server:");
                boolean started = false;
                try {
                    Logger.info("  • Killing port 19872...");
                    // Clears whatever holds port 19872 before this server binds it.
                    FileHttpServer.killPortOwner();
                    Main.serviceHandle = new FileHttpServer();
                    // The installer is wired in only when routeLoader exists and has an
                    // appInstallHandler.
                    if (Main.routeLoader != null && Main.routeLoader.appInstallHandler != null) {
                        Main.serviceHandle.apkInstaller = new GatewayCallbacks(Main.routeLoader.appInstallHandler, 0);
                    }
                    Main.serviceHandle.start();
                    FileHttpServer serviceHandle = Main.serviceHandle;
                    // Waits up to 3000 ms for startLatch. Success then also needs running and
                    // stopping both true and an open server socket.
                    started = serviceHandle.startLatch.await(3000L, TimeUnit.MILLISECONDS);
                    started = started && serviceHandle.running && serviceHandle.stopping && serviceHandle.serverSocket != null && !serviceHandle.serverSocket.isClosed();
                    if (!started) {
                        // A null lastError means the wait timed out. Otherwise its message and its
                        // cause are carried in the exception.
                        Throwable error = Main.serviceHandle.lastError;
                        throw new IllegalStateException(
                                error == null ? "HTTP 监听超时" : "HTTP 监听失败: " + error.getMessage(),
                                error
                        );
                    } else {
                        Logger.info("  • Port: 19872");
                        Logger.info("  • Download: GET /download?path=xxx&filename=xxx");
                        Logger.info("  • Upload: POST /upload?filename=xxx&autoInstall=true");
                        Logger.info("  • Status: ✅ STARTED");
                        Logger.info("[Startup] stage=http_file_server success port=19872");
                        System.out.println();
                    }
                } catch (Exception e) {
                    Logger.error("  • ❌ Failed to start: " + e.getMessage(), e);
                    Logger.error("[Startup] stage=http_file_server fail port=19872"
                            + " error=" + e.getMessage(), e);
                    e.printStackTrace();
                    started = false;
                }
                // Main.ready is recorded before the throw, so later status logs show http=false on
                // failure.
                Main.ready = started;
                if (!Main.ready) {
                    throw new IllegalStateException("HTTP 19872 未就绪");
                }
            }
            case 2 -> {
                PackageInstallerRecoveryGate recoveryGate = PackageInstallerRecoveryGate.getInstance();
                if (!recoveryGate.ensureRecovered("deferred_startup")) {
                    throw new IllegalStateException(recoveryGate.getFailureMessage());
                }
            }
            case 3 -> {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // StartupTask(5) lands in its default branch, which registers the display
                // listener. post returns false when the main looper is quitting.
                boolean posted = mainHandler.post(new StartupTask(5));
                if (!posted) {
                    throw new IllegalStateException("无法投递屏幕变化监听");
                }
            }
            case 4 -> {
                // The watchdog starts only when the WebSocket server started and FakeContext is
                // available. Otherwise it stays null, and shutdown skips it.
                if (Main.wsStarted && FakeContext.isAvailable()) {
                    Main.binderWatchdog = SystemBinderWatchdog.createDefault();
                    Main.binderWatchdog.start();
                } else {
                    Logger.warn("[Startup] SystemBinderWatchdog skipped ws=" + Main.wsStarted
                            + " fakeContext=" + FakeContext.isAvailable());
                }
            }
            case 5 -> {
                // The synchronizer and the supervisor are set up before any runtime check,
                // whatever the runtime state turns out to be.
                StorageRootProvider.INSTANCE.synchronizer = new GatewayStorageRootSnapshotSynchronizer();
                GatewayWorkerSupervisor.getInstance().initialize(Main.serverContext, Main.debugEnabled);
                RemoteRuntimeManager manager = RemoteRuntimeManager.instance;
                boolean debugEnabled = Main.debugEnabled;
                manager.supervisor = GatewayWorkerSupervisor.getInstance();
                manager.debugEnabled = debugEnabled;
                // true when the currently installed runtime should still be checked and announced
                boolean checkActive = false;
                try {
                    RuntimeManifest manifest = RuntimeManifest.loadBundled();
                    ActiveRuntime active = ActiveRuntime.loadActive();
                    String abi = RemoteRuntimeManager.selectAbi(manifest);
                    Logger.info("RemoteRuntime manifestVersion=" + manifest.manifestVersion
                            + ", registry=" + manifest.registry
                            + ", image=" + manifest.namespace + "/" + manifest.name
                            + ", abi=" + abi);
                    // With no matching ABI, the unsupportedAbi state is written, and any runtime
                    // already installed is still checked.
                    if (abi == null) {
                        String message = "当前设备 ABI 不在 runtime manifest 中";
                        RemoteRuntimeManager.writeRuntimeState("unsupportedAbi", message, null, null);
                        StringBuilder abis = new StringBuilder();
                        // Device ABIs are joined with commas, such as "arm64-v8a,armeabi-v7a".
                        // Build.CPU_ABI is used when the list is null or empty.
                        if (Build.SUPPORTED_ABIS != null) {
                            for (String item : Build.SUPPORTED_ABIS) {
                                if (abis.length() > 0) {
                                    abis.append(",");
                                }
                                abis.append(item);
                            }
                        }
                        if (abis.length() == 0) {
                            abis.append(Build.CPU_ABI);
                        }
                        message = "RemoteRuntime 当前设备 ABI 不支持: " + abis.toString();
                        Logger.warn(message);
                        checkActive = true;
                    } else {
                        AbiEntry entry = (AbiEntry) manifest.abis.get(abi);
                        Logger.info("RemoteRuntime activeTag=" + active.tag
                                + ", expectedTag=" + entry.tag
                                + ", activeSource=" + active.source);
                        // Without a writable tmp no install is attempted, but an existing runtime
                        // is still announced.
                        if (!RemoteRuntimeManager.ensureTmpWritable()) {
                            String blockedMessage = "外网访问需要 /data/local/tmp 写权限，用于加载 native runtime；当前设备不支持开启外网访问";
                            RemoteRuntimeManager.writeRuntimeState("tmpUnavailable", blockedMessage, entry.abi, entry.tag);
                            Logger.warn("RemoteRuntime " + blockedMessage);
                            checkActive = true;
                        } else if (RemoteRuntimeManager.isActiveReady(active, entry, debugEnabled)) {
                            Logger.info("RemoteRuntime active runtime 已就绪，继续初始化 Gateway");
                            RemoteRuntimeManager.clearFailure(entry);
                            RemoteRuntimeManager.writeRuntimeState("ready", "远程 runtime 已就绪", entry.abi, entry.tag);
                            RemoteRuntimeManager.pruneOldVersions(active);
                            checkActive = true;
                        } else if (!RemoteRuntimeManager.isRetryAllowed(entry)) {
                            Logger.warn("RemoteRuntime runtime 未就绪但仍在退避窗口内，跳过 Gateway 初始化");
                        } else {
                            Logger.warn("RemoteRuntime runtime 缺失或过期，跳过 Gateway 初始化并后台安装: expectedTag=" + entry.tag);
                            manager.startInstall(manifest, entry, active);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("RemoteRuntime 自检异常，跳过 runtime 自维护: " + e.getMessage(), e);
                    // After any error, runtime files already on disk are still announced.
                    checkActive = true;
                }
                if (checkActive) {
                    // Reloaded because the earlier value is scoped to the try block and may never
                    // have loaded.
                    ActiveRuntime active = ActiveRuntime.loadActive();
                    if (RemoteRuntimeManager.isRuntimeFilesPresent(active)) {
                        manager.notifyReady(active, false);
                    }
                }
                // This is set whenever the stage reaches its end, even when no runtime is ready.
                Main.deferredStarted = true;
            }
            default -> {
               Logger.info("System Information:");
   
               // JVM信息
               Logger.info("  • JVM Version: " + System.getProperty("java.version"));
               Logger.info("  • OS: " + System.getProperty("os.name") + " " +
                  System.getProperty("os.version"));
               Logger.info("  • Runtime User: " + System.getProperty("user.name"));
   
               // Android信息
               try {
   
                  // The Throwable catch keeps a missing Build field from stopping the cleanup
                  // scheduled below.
                  Logger.info("  • Device: [" + Build.MANUFACTURER + "] " + Build.BRAND + " "
                     + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
               } catch (Throwable e) {
                  Logger.debug("Failed to get device info: " + e.getMessage());
               }
   
               System.out.println();
   
                DeviceOwnerCompatMaintenance.scheduleStartupCleanup();
            }
        }
    }

    @Override
    public final MessageHandler provideHandler() {
        // Ids 14 to 17 each map to one handler, and any other id gives an ArchiveHandler.
        return switch (taskId) {
            case 15 -> new RemoteFileDownloadHandler();
            case 16 -> new FileTransferHandler();
            case 14 -> new StorageRootsHandler();
            case 17 -> new BatchDeleteHandler();
            default -> new ArchiveHandler();
        };
    }
}
