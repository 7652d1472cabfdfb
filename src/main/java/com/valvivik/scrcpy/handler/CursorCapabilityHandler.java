/*
 * Handles capability-toggle requests that are accepted only from a socket whose client mode is
 * CURSOR, and hands the real work to the CursorCapabilityController singleton. A request takes one
 * of two paths. The read-only path handles inputMethod only and reports the outcome of an earlier
 * request named by previousRequestId. The mutation path requires a strict Boolean enabled and
 * routes by capability name. Turning deviceOwner off also holds a ServerUninstallLock around the
 * controller call, so it cannot overlap another holder of that lock. Results go back through the
 * context's reply methods, with the controller's error codes passed through.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import app.util.GatewayUtils;
import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * 处理只能从 Cursor 会话修改的核心系统能力开关。
 */
public final class CursorCapabilityHandler implements MessageHandler {
    private static final String TAG = "CursorCapabilityHandler";

    private final ClientManager clientManager;
    private final CursorCapabilityController controller = CursorCapabilityController.getInstance();

    /**
     * 创建 Cursor 核心能力处理器。
     *
     * @param clientManager 客户端身份管理器。
     */
    public CursorCapabilityHandler(ClientManager clientManager) {
        // Fails at construction, not on the first message, so handle never has to check for a
        // missing manager.
        if (clientManager == null) throw new NullPointerException("clientManager == null");
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        WebSocket socket = (WebSocket) ctx.owner;
        // A missing owner or any mode other than CURSOR gets FORBIDDEN before the request body is
        // read.
        if (socket == null || clientManager.getClientMode(socket) != ClientType.CURSOR) {
            ctx.replyError("FORBIDDEN", "只有 Cursor 状态页可以修改系统能力");
            return;
        }
        JSONObject message = ctx.request;
        // Defaults to the empty string; on the mutation path an empty or unknown name falls
        // through to the generic setCapability branch.
        final String capability = message.optString("capability", "");
        boolean queryOnly = message.optBoolean("queryOnly", false);
        if (queryOnly) {
            // Query mode is valid only for inputMethod and must not carry enabled. For example,
            // capability "accessibility" with queryOnly true is rejected as INVALID_REQUEST.
            if (!"inputMethod".equals(capability) || message.has("enabled")) {
                ctx.replyError("INVALID_REQUEST", "只读输入法查询不能携带 enabled");
                return;
            }
            try {
                CursorCapabilityController.CapabilityResult result =
                    controller.queryInputMethod(
                        message.optString("previousRequestId", "")
                    );
                JSONObject data = new JSONObject();
                data.put("capability", capability);
                data.put("actualEnabled", result.actualEnabled);
                data.put("status", result.status);
                ctx.replySuccess(data);
            } catch (Exception e) {
                // Every query failure collapses to one code, and the exception detail is neither
                // logged nor sent.
                ctx.replyError("IME_QUERY_FAILED", "无法确认输入法操作结果");
            }
            // Ends the query path so a query never reaches the mutation checks below.
            return;
        }
        if (!message.has("enabled")) {
            ctx.replyError("INVALID_REQUEST", "缺少 enabled 布尔值");
            return;
        }
        // has() alone would accept "true" or 1, which optBoolean would coerce. Requiring an actual
        // Boolean rejects those forms.
        if (!(message.opt("enabled") instanceof Boolean)) {
            ctx.replyError("INVALID_REQUEST", "enabled 必须是布尔值");
            return;
        }
        boolean enabled = message.optBoolean("enabled", false);
        // Only disabling deviceOwner is special; deviceOwner with enabled true goes to
        // setCapability like any other name.
        boolean deviceOwnerOperation =
            "deviceOwner".equals(capability) && !enabled;
        ServerUninstallLock operationLock = null;
        if (deviceOwnerOperation) {
            // The lock holder id is "cursor-" joined with the client's requestId, or with
            // "cursor-device-owner" when none is given.
            String requestId = GatewayUtils.concat(
                "cursor-", message.optString("requestId", "cursor-device-owner")
            );
            operationLock = ServerUninstallLock.tryAcquire(requestId);
            // Returning here skips the try/finally, so close() is called only on a lock this
            // request owns.
            if (!operationLock.isOwned()) {
                Logger.warn("CursorCapabilityHandler Device Owner 操作繁忙: activeRequestId=" + operationLock.activeRequestId());
                ctx.replyError("DEVICE_OWNER_OPERATION_BUSY", "另一个卸载或 Device Owner 操作正在进行");
                return;
            }
        }
        try {
            CursorCapabilityController.CapabilityResult result;
            // Branch order matters: the deviceOwner-off case is tested first, then accessibility
            // and inputMethod, and everything else goes to the generic setter.
            if (deviceOwnerOperation) {
                result = controller.clearDeviceOwnerIfPresent();
            } else if ("accessibility".equals(capability)) {
                result = controller.setAccessibilityFromCursorPage(enabled);
            } else if ("inputMethod".equals(capability)) {
                result = controller.setInputMethodFromCursor(
                    message.optString("requestId", ""), enabled
                );
            } else {
                result = controller.setCapability(capability, enabled);
            }
            JSONObject data = new JSONObject();
            data.put("capability", capability);
            data.put("requestedEnabled", enabled);
            data.put("actualEnabled", result.actualEnabled);
            data.put("status", result.status);
            data.put("controlPath", result.controlPath);
            // The cleanupWarning flag is added only for this one status, so clients can test for
            // it without parsing status.
            if ("DISABLED_WITH_CLEANUP_WARNING".equals(result.status)) {
                data.put("cleanupWarning", true);
            }
            // policyState is sent under the key preferenceState, and omitted when empty.
            if (!result.policyState.isEmpty()) {
                data.put("preferenceState", result.policyState);
            }
            ctx.replySuccess(data);
            Logger.info(
                "CursorCapabilityHandler 能力切换完成: capability="
                    + capability
                    + ", requested="
                    + enabled
                    + ", actual="
                    + result.actualEnabled
                    + ", status="
                    + result.status
            );
        } catch (CursorCapabilityController.CapabilityException e) {
            Logger.warn(
                "CursorCapabilityHandler 能力切换失败: capability="
                    + capability
                    + ", requested="
                    + enabled
                    + ", code="
                    + e.errorCode
                    + ", error="
                    + e.getMessage()
            );
            // The controller's own errorCode and message are passed to the client unchanged.
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Exception e) {
            Logger.error("CursorCapabilityHandler 能力切换异常: capability=" + capability, e);
            // Any other failure is logged with its stack trace but answered with a generic code.
            ctx.replyError("INTERNAL_ERROR", "Cursor 能力切换异常");
        } finally {
            // Releases the lock on every exit from the try, including both catch paths.
            if (operationLock != null) operationLock.close();
        }
    }
}
