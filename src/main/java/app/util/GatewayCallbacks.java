/*
 * Serves cancellation checks, handler lookup and reply wrapping from one class whose owner object
 * means something different in each method. isCancelled dispatches on kind. transform treats owner
 * as a route string, installApk as an install handler, provideHandler as a file handler,
 * broadcastMouseInterceptState as a client manager and onEncoderStartFailure as a screen gateway
 * session. Each instance therefore serves only the methods that match its owner's type.
 */
package app.util;

import app.batchdelete.BatchDeleteTask;
import app.batchdelete.DeleteTaskManager;
import app.screen.ScreenGatewaySession;
import app.service.InstallOutcome;
import archive.zip.ArchiveTask;
import archive.zip.ArchiveTaskManager;
import archive.zip.ArchiveTaskCallback;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.bluetoothmouse.MouseStateSnapshot;
import com.valvivik.scrcpy.filetask.CancelCheck;
import com.valvivik.scrcpy.filetask.TransportSessionKey;
import com.valvivik.scrcpy.handler.AppInstallHandler;
import com.valvivik.scrcpy.handler.FileHandler;
import com.valvivik.scrcpy.protocol.BinaryResponseRouteResolver;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.PackageInstallerRecoveryGate;

import org.json.JSONObject;

import app.dispatch.ByteTransform;
import app.dispatch.ClientManager;
import app.dispatch.HandlerProvider;
import app.dispatch.MessageHandler;
import app.dispatch.WsServer;

/**
 * 按 kind 分派的多用途回调：取消检查、处理器提供、回包包装等。
 */
public final class GatewayCallbacks implements CancelCheck, HandlerProvider, ByteTransform {

    /**
     * The owner's type must match the kind: 1 takes an ArchiveTask, 2 an ArchiveTaskCallback, and any other
     * kind in isCancelled a BatchDeleteTask. The other methods cast owner to their own type, and a
     * mismatch throws ClassCastException.
     */
    public final int kind;
    public final Object owner;

    public GatewayCallbacks(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean isCancelled() {
        switch (kind) {
            // All three branches read the task's cancelRequested flag, and kind 2 reaches it
            // through the callback's task.
            case 1: return ArchiveTask_isCancelled((ArchiveTask) owner);
            case 2: return ((ArchiveTaskCallback) owner).task.cancelRequested;
            default: return BatchDeleteTask_isCancelled((BatchDeleteTask) owner);
        }
    }

    @Override
    public byte[] transform(byte[] data) {
        // Owner must be a String here, and the returned bytes come entirely from wrapReply.
        return BinaryResponseRouteResolver.wrapReply((String) owner, data);
    }

    public InstallOutcome installApk(String apkPath) {
        AppInstallHandler handler = (AppInstallHandler) owner;
        WsServer         server  = Main.webSocketServer;
        PackageInstallerRecoveryGate recoveryGate = PackageInstallerRecoveryGate.getInstance();
        // The system installer must be recovered first. If recovery fails, no install is attempted
        // and the outcome carries the gate's failure message.
        if (!recoveryGate.ensureRecovered("http_auto_install")) {
            return new InstallOutcome(false,
                    "系统安装器恢复失败: " + recoveryGate.getFailureMessage());
        }
        return handler.installApkPublic(apkPath);
    }

    @Override
    public MessageHandler provideHandler() {
        return (FileHandler) owner;
    }

    private static boolean BatchDeleteTask_isCancelled(BatchDeleteTask task) {
        DeleteTaskManager manager = DeleteTaskManager.INSTANCE;
        return task.cancelRequested;
    }

    private static boolean ArchiveTask_isCancelled(ArchiveTask task) {
        ArchiveTaskManager manager = ArchiveTaskManager.INSTANCE;
        return task.cancelRequested;
    }

    public void broadcastMouseInterceptState(MouseStateSnapshot state) {
        ClientManager clients = (ClientManager) owner;
        try {
            JSONObject json = state.toJson();
            // A type field is added to the snapshot JSON before broadcasting. Any failure while
            // building or sending is logged rather than thrown to the caller.
            json.put("type", "bluetoothMouseInterceptStateChanged");
            clients.broadcast(json.toString());
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("BtMouseIntercept 状态广播失败: "));
        }
    }

    public void onEncoderStartFailure(TransportSessionKey key) {
        ScreenGatewaySession gateway = (ScreenGatewaySession) owner;
        // A session that is already closed ignores late encoder failures.
        if (gateway.closed.get()) {
            return;
        }
        // Only the auto_software_fallback mode reacts. Other modes log the failure code and return
        // without stopping the session.
        if (!ScreenGateway2_isAutoSoftwareFallbackMode(gateway.spec.videoEncodeMode)) {
            GatewayUtils.logWarn(new StringBuilder(
                            "[ScreenGateway] 非自动模式忽略 JPEG 兜底标记 sessionId=")
                            .append(gateway.sessionId)
                            .append(" mode=")
                            .append(gateway.spec.videoEncodeMode)
                            .append(" code="),
                    key.transport);
            return;
        }
        // The failing key is recorded on the session before stop is called, so it is already set
        // while stop runs.
        gateway.fileTask = key;
        Logger.warn("[ScreenGateway] H.264 硬编启动失败，结束当前 attempt sessionId="
                + gateway.sessionId
                + " code="
                + key.transport
                + " phase="
                + key.sessionId);
        gateway.stop("encoder startup failure: " + key.transport);
    }

    private static boolean ScreenGateway2_isAutoSoftwareFallbackMode(String mode) {
        return "auto_software_fallback".equals(mode);
    }
}
