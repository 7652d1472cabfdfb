package app.dispatch;

import android.os.Handler;

import app.input2.InputActionExecutor;
import app.util.GatewayCallbacks;
import app.util.StartupStages;

import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.DeleteRequestHandler;
import com.valvivik.scrcpy.handler.AppIconsBinHandler;
import com.valvivik.scrcpy.handler.BlackCoverHandler;
import com.valvivik.scrcpy.handler.AppInstallHandler;
import com.valvivik.scrcpy.handler.BluetoothMouseButtonMappingHandler;
import com.valvivik.scrcpy.handler.BluetoothMouseInterceptHandler;
import com.valvivik.scrcpy.handler.ClipboardPasteHandler;
import com.valvivik.scrcpy.handler.CursorCapabilityHandler;
import com.valvivik.scrcpy.handler.CursorGatewayForwardHandler;
import com.valvivik.scrcpy.handler.DeviceInfoHandler;
import com.valvivik.scrcpy.handler.ExpansionFileHandler;
import com.valvivik.scrcpy.handler.ExternalMouseMotionSettingsHandler;
import com.valvivik.scrcpy.handler.FileHandler;
import com.valvivik.scrcpy.handler.FlyingMouseDisplayTargetHandler;
import com.valvivik.scrcpy.handler.ForceLandscapeQueryHandler;
import com.valvivik.scrcpy.handler.HomeLauncherHandler;
import com.valvivik.scrcpy.handler.HoverHandler;
import com.valvivik.scrcpy.handler.ImeForwarder;
import com.valvivik.scrcpy.handler.ImeHandler;
import com.valvivik.scrcpy.handler.KeyEventHandler;
import com.valvivik.scrcpy.handler.ListAppsHandler;
import com.valvivik.scrcpy.handler.LoadUrlHandler;
import com.valvivik.scrcpy.handler.LogcatMessageHandler;
import com.valvivik.scrcpy.handler.OciInstallHandler;
import com.valvivik.scrcpy.handler.PowerHandler;
import com.valvivik.scrcpy.handler.RemoteRuntimePrepareHandler;
import com.valvivik.scrcpy.handler.RemoteSharedLocalEnableHandler;
import com.valvivik.scrcpy.handler.ScreenCaptureRecordHandler;
import com.valvivik.scrcpy.handler.ScreenControlHandler;
import com.valvivik.scrcpy.handler.ServerUninstallHandler;
import com.valvivik.scrcpy.handler.TouchHandler;
import com.valvivik.scrcpy.handler.WebViewBridge;
import com.valvivik.scrcpy.util.Logger;

import gamepad.GamepadController;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates every handler, with the lazy capability gates it needs, and registers it with the
 * dispatcher under its message types and queue.
 */
public final class HandlerRegistry {

    public final ClientManager context;
    public final MessageDispatcher router;
    public final Handler mainHandler;

    public final OnceInitializer elbeLorGate;
    public final OnceInitializer inputGate;
    public final OnceInitializer cursorGate;
    public final OnceInitializer fileRuntimeGate;
    public final OnceInitializer uploadGate;
    public final OnceInitializer bluetoothMouseGate;
    /** Lazily created services by capability, as the binary upload path looks them up. */
    public final Gates handlers = new Gates();

    public final AppInstallHandler appInstallHandler;

    public HandlerRegistry(ClientManager context, MessageDispatcher router, Handler mainHandler) {
        this.context = context;
        this.router = router;
        this.mainHandler = mainHandler;
        this.elbeLorGate = new OnceInitializer("cursor_appearance", new StartupStages(22), new StartupStages(22));
        this.inputGate = new OnceInitializer("input", new ServiceInitializer(this, 1), new StartupStages(20));
        this.uploadGate = new OnceInitializer("binary:fileUpload", new ServiceInitializer(this, 2), new StartupStages(19));
        this.cursorGate = new OnceInitializer("cursor_overlay", new ServiceInitializer(this, 3), new ServiceInitializer(this, 3));
        this.fileRuntimeGate = new OnceInitializer("file_runtime", new ServiceInitializer(this, 4), new StartupStages(0));
        this.bluetoothMouseGate = new OnceInitializer("bluetooth_mouse", new ServiceInitializer(this, 5), new StartupStages(23));
        handlers.gates.put(uploadGate.capability, uploadGate);
        this.appInstallHandler = new AppInstallHandler();
        registerAll();
    }

    private void registerAll() {
        router.registerHandler("deviceId", new DeviceInfoHandler(), HandlerQueue.HEALTH);
        router.registerHandler("apiLevel", new DeviceInfoHandler(), HandlerQueue.HEALTH);
        router.registerSlowAll(new String[]{"screenInfo", "deviceInfo"}, new DeviceInfoHandler());

        // 输入：注入执行器在第一条输入消息时创建
        router.registerFast(new String[]{"touchMove", "touchDown", "touchUp", "tap", "longPress", "tapHere", "longPressHere"},
                lazy(() -> new TouchHandler(input("touch"))));
        router.registerFast(new String[]{"hoverMove"}, lazy(() -> new HoverHandler(input("hoverMove"))));
        router.registerFast(new String[]{"flyingMouseDisplayList", "flyingMouseDisplayTargetQuery", "flyingMouseDisplayTargetSet"},
                lazy(() -> new FlyingMouseDisplayTargetHandler(input("flyingMouseDisplay"))));
        router.registerFast(new String[]{"keyEvent"}, new KeyEventHandler());
        GamepadController gamepad = new GamepadController();
        router.setImeSession(gamepad);
        router.registerFast(new String[]{"gamepad_register", "gamepad_rumble_enable"}, gamepad);
        router.registerClipboard(new ClipboardPasteHandler());

        // IME
        router.setImeHandler(new ImeForwarder(context));
        router.registerIme(new String[]{"restoreInputMethod", "switchIme"}, new ImeHandler());
        router.registerSlow("force_landscape_query", new ForceLandscapeQueryHandler(context, router));
        router.setWebviewHandler(new WebViewBridge(context));

        // 光标与外接鼠标
        router.registerFast(new String[]{"elbeLorSettingsQuery", "elbeLorSettingsSet", "elbeLorSettingsReset"}, new ElbeLorProxy(this));
        router.registerSlow("cursorCapability", new CursorCapabilityHandler(context));
        router.cursorRecovery.dispatcher = router;
        router.registerSlow("cursorRecoveryLogs", router.cursorRecovery);
        router.registerSlowAll(new String[]{"bluetoothMouseInterceptQuery", "bluetoothMouseInterceptSet"},
                lazy(() -> new BluetoothMouseInterceptHandler(bluetoothMouse("bluetoothMouseIntercept"), context)));
        router.registerSlowAll(new String[]{"bluetoothMouseButtonMappingQuery", "bluetoothMouseButtonMappingSet", "bluetoothMouseButtonMappingReset",
                        "bluetoothMouseButtonDetectStart", "bluetoothMouseButtonDetectCancel"},
                lazy(() -> new BluetoothMouseButtonMappingHandler(bluetoothMouse("bluetoothMouseButtonMapping"), context)));
        router.registerSlowAll(new String[]{"externalMouseMotionSettingsQuery", "externalMouseMotionSettingsSet", "externalMouseMotionSettingsReset"},
                lazy(() -> new ExternalMouseMotionSettingsHandler(bluetoothMouse("externalMouseMotionSettings"), context)));

        // 应用
        router.registerHandler("listApps", new ListAppsHandler(), HandlerQueue.ICON);
        router.registerHandler("appIconsBin", new AppIconsBinHandler(), HandlerQueue.ICON);
        router.registerSlowAll(new String[]{"listHomeLaunchers", "getDefaultHome", "setDefaultHome", "stopHomeHijack", "getHomeHijackStatus"},
                new HomeLauncherHandler());
        router.registerSlow("loadUrl", new LoadUrlHandler());
        router.registerInstall("installApk", new RecoveryGatedHandler(appInstallHandler));
        OciInstallHandler ociInstallHandler = new OciInstallHandler();
        router.registerInstall("ociInstallApk", new RecoveryGatedHandler(ociInstallHandler));
        router.registerSlowAll(new String[]{"ociInstallApkContinue", "clearApkCache"}, ociInstallHandler);
        router.registerSlow("uninstallServer", new ServerUninstallHandler(context));

        // 文件：文件运行时在第一条文件消息时启动
        FileHandler fileHandler = new FileHandler();
        for (String type : new String[]{"listFiles", "deleteFile", "fileThumbnails", "renameFile", "moveFile", "copyFile", "createFolder", "scanApkFiles"}) {
            router.registerHandler(type, lazy(() -> fileRuntime(type, new GatewayCallbacks(fileHandler, 0))), HandlerQueue.FILE_BROWSE);
        }
        router.registerFileTransfer(new String[]{"remoteFileInfo", "remoteFileChunk", "remoteFileCancel", "remoteFileClose"},
                lazy(() -> fileRuntime("remoteFile", new StartupStages(15))));
        router.registerFileTransfer(new String[]{"startFileTransfer", "getFileTransferTask", "listFileTransferTasks", "cancelFileTransfer"},
                lazy(() -> fileRuntime("fileTransfer", new StartupStages(16))));
        router.registerHandler("listStorageRoots", lazy(() -> fileRuntime("storageRoots", new StartupStages(14))), HandlerQueue.FILE_BROWSE);
        router.registerFileTransfer(new String[]{"startBatchDeleteTask", "getBatchDeleteTask", "listBatchDeleteTasks", "getBatchDeleteTaskResults", "cancelBatchDeleteTask"},
                lazy(() -> fileRuntime("batchDelete", new StartupStages(17))));
        router.registerFileTransfer(new String[]{"inspectArchive", "startArchiveTask", "getArchiveTask", "listArchiveTasks", "getArchiveTaskResults", "cancelArchiveTask"},
                lazy(() -> fileRuntime("archive", new StartupStages(18))));
        router.registerHandler("uploadResult", new DeleteRequestHandler(0), HandlerQueue.FILE_BROWSE);
        router.registerSlow("deployExpansionFiles", new ExpansionFileHandler());

        // 日志
        LogcatMessageHandler logcat = new LogcatMessageHandler();
        router.setLogcatHandler(logcat);
        router.registerSlow("logcat", logcat);
        router.registerFast(new String[]{"logcatAck"}, logcat);

        // 远程网关
        router.registerSlowAll(new String[]{"cursorGatewayConfigure", "cursorGatewayStart", "cursorGatewayStop", "cursorGatewayDisable", "cursorGatewayStatus"},
                new CursorGatewayForwardHandler(router));
        router.registerSlow("remoteRuntimePrepare", new RemoteRuntimePrepareHandler());
        router.registerSlow("remoteSharedLocalEnable", new RemoteSharedLocalEnableHandler());

        // 屏幕
        router.registerScreenControl(ScreenControlHandler.TYPES, new ScreenControlHandler());
        ScreenCaptureRecordHandler capture = new ScreenCaptureRecordHandler();
        router.setScreenCaptureHandler(capture);
        router.registerMediaCapture(ScreenCaptureRecordHandler.TYPES, capture);
        BlackCoverHandler blackCover = new BlackCoverHandler();
        router.registerHandler("showBlackCover", blackCover, HandlerQueue.SCREEN);
        router.registerHandler("hideBlackCover", blackCover, HandlerQueue.SCREEN);
        PowerHandler power = new PowerHandler();
        router.registerHandler("screenOff", power, HandlerQueue.SCREEN);
        router.registerHandler("screenOn", power, HandlerQueue.SCREEN);

        router.setGatewayHandler(new ServiceInitializer(this, 2));
        router.logQueueStats();
        Logger.info("HandlerRegistry 处理器注册完成");
    }

    private static LazyHandlerProxy lazy(HandlerProvider provider) {
        return new LazyHandlerProxy(provider);
    }

    private InputActionExecutor input(String type) {
        return (InputActionExecutor) open(inputGate, type);
    }

    private BluetoothMouseInterceptCoordinator bluetoothMouse(String type) {
        return (BluetoothMouseInterceptCoordinator) open(bluetoothMouseGate, type);
    }

    private MessageHandler fileRuntime(String type, HandlerProvider provider) {
        open(fileRuntimeGate, type);
        return provider.provideHandler();
    }

    private static Object open(OnceInitializer gate, String type) {
        try {
            return gate.get(type);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(gate.capability + " 初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * Closes every gate, releasing what each one created.
     */
    public void release() {
        bluetoothMouseGate.close();
        cursorGate.close();
        inputGate.close();
        uploadGate.close();
        fileRuntimeGate.close();
        elbeLorGate.close();
    }

    /** Lazily created services looked up by capability name. */
    public static final class Gates {
        final Map<String, OnceInitializer> gates = new HashMap<>();

        public Object lookup(String capability) throws Exception {
            OnceInitializer gate = gates.get(capability);
            return gate == null ? null : gate.get(capability);
        }
    }
}
