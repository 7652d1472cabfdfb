/*
 * Forwards external-access control messages to the Gateway Worker and matches the worker's reply
 * through the dispatcher's pending-request table. First it strips client-supplied autoRecovery and
 * sharedValidated from configure requests. It limits shared-access devices to status and
 * configure, validates shared configure payloads, and persists the on/off intent for start, stop
 * and disable. If the worker is not ready, stop and disable are answered locally as off;
 * non-shared configure and start are deferred to the supervisor, and the client is told to retry.
 * Otherwise the request gets a requestId, is registered as pending, and is forwarded.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.gateway.GatewayAccessStateStore;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.Logger;

import java.util.UUID;

import org.json.JSONObject;

import app.util.GatewayUtils;
import app.dispatch.MessageContext;
import app.dispatch.MessageDispatcher;
import app.dispatch.MessageHandler;

/**
 * Gateway 操作转发处理器
 *
 * 将外网访问控制请求转发给 Gateway Worker 处理。
 *
 */
public class CursorGatewayForwardHandler implements MessageHandler {

    /**
     * Every pending entry is registered under this response type, whatever the request type was.
     */
    private static final String RESPONSE_TYPE = "cursorGatewayStatus";
    /**
     * A pending entry expires 8000 ms after it is registered.
     */
    private static final long PENDING_EXPIRY_MS = 8000L;

    private static final String TAG = "CursorGatewayForward";
    private final MessageDispatcher dispatcher;

    public CursorGatewayForwardHandler(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject payload = ctx.request;
            String type = ctx.type;
            // Edits ctx.request in place, so client values for these keys never reach the
            // validator or the worker.
            if ("cursorGatewayConfigure".equals(type)) {
                payload.remove("autoRecovery");
                payload.remove("sharedValidated");
            }
            JSONObject controlRecovery = payload.optJSONObject("recovery");
            // 已持久化为共享访问，或本次配置请求声明共享访问
            boolean sharedCommand = RemoteGatewayRecoveryStore.isSharedAccess()
                || ("cursorGatewayConfigure".equals(type)
                    && controlRecovery != null
                    && controlRecovery.optBoolean("sharedAccess", false));
            // On a shared device every type except status and configure is refused before any
            // state is written. For example, cursorGatewayStart returns
            // REMOTE_SHARED_MANAGEMENT_REQUIRED.
            if (sharedCommand
                && !"cursorGatewayStatus".equals(type)
                && !"cursorGatewayConfigure".equals(type)
            ) {
                ctx.replyError(
                    "REMOTE_SHARED_MANAGEMENT_REQUIRED",
                    "共享电视请使用远程授权管理"
                );
                return;
            }
            if (sharedCommand && "cursorGatewayConfigure".equals(type)) {
                SharedGatewayConfigureValidator.Result validation =
                    SharedGatewayConfigureValidator.validate(payload);
                // A rejected shared configure is logged with its identifying fields and answered
                // with the validator's own code and message.
                if (!validation.allowed) {
                    Logger.warn("CursorGatewayForward 共享配置拒绝 tvDeviceId="
                        + payload.optString("tvDeviceId", "")
                        + " requestId=" + payload.optString("requestId", "")
                        + " version=" + payload.optLong("credentialVersion", 0L)
                        + " code=" + validation.code);
                    ctx.replyError(validation.code, validation.message);
                    return;
                }
            }
            boolean disableCommand = "cursorGatewayDisable".equals(type);
            // Stays true except when a disable clears recovery and the clear reports false. It is
            // only sent in the local stop/disable reply.
            boolean recoveryCleared = true;

            // The state is written before the readiness check, so the intent is stored even when
            // the worker is down. Only disable treats a failed write as fatal; for start the
            // result is ignored.
            if ("cursorGatewayStart".equals(type)) {
                GatewayAccessStateStore.write(true, type);
            } else if ("cursorGatewayStop".equals(type) || disableCommand) {
                boolean stateWritten =
                    GatewayAccessStateStore.write(false, type);
                if (disableCommand && !stateWritten) {
                    throw new IllegalStateException("持久化外网访问关闭状态失败");
                }
                // Both stop and disable drop any deferred enable held by the supervisor.
                GatewayWorkerSupervisor.getInstance().clearDeferredEnable();
                if (disableCommand) {
                    recoveryCleared = RemoteGatewayRecoveryStore.clear();
                }
            }

            // Gateway Worker 未就绪时不转发，直接答复
            GatewayWorkerSupervisor supervisor = GatewayWorkerSupervisor.getInstance();
            if(!supervisor.isWorkerReady()){
                Logger.warn("CursorGatewayForward Gateway Worker 未就绪: "+type);
                // Answered locally: the reply reports not running, with lastState "disabled" for
                // disable and "stopped" for stop.
                if ("cursorGatewayStop".equals(type) || disableCommand) {
                    JSONObject replayedDisable = new JSONObject();
                    replayedDisable.put("running", false);
                    replayedDisable.put("lastState", disableCommand ? "disabled" : "stopped");
                    replayedDisable.put("desiredEnabled", false);
                    replayedDisable.put("recoveryCleared", recoveryCleared);
                    replayedDisable.put("workerReady", false);
                    ctx.replySuccess(replayedDisable);
                } else {
                    // Status requests and shared configure requests are never deferred; they only
                    // get GATEWAY_WORKER_PREPARING.
                    if (!sharedCommand
                        && (
                            "cursorGatewayConfigure".equals(type)
                                || "cursorGatewayStart".equals(type)
                        )
                    ) {
                        supervisor.deferControl(payload);
                    }
                    ctx.replyError("GATEWAY_WORKER_PREPARING", "外网访问运行时正在准备，请稍后重试");
                }
                return;
            }

            String requestId =
                payload.optString("requestId", "");
            // A missing requestId is replaced by a random UUID written into the payload, so the
            // worker's reply can still be matched to this context.
            if (requestId.isEmpty()) {
                requestId = UUID.randomUUID().toString();
                payload.put("requestId", requestId);
            }
            // Registering before forwarding means a reply that arrives before forward() returns
            // still finds its context.
            dispatcher.putPendingRequest(
                requestId,
                RESPONSE_TYPE,
                ctx,
                System.currentTimeMillis()
                    + PENDING_EXPIRY_MS
            );
            if (!supervisor.forward(payload)) {
                // Removes the pending entry so it neither expires later nor matches a stray reply,
                // then reports the disconnect.
                dispatcher.cancelPending(requestId);
                ctx.replyError(
                    "GATEWAY_WORKER_DISCONNECTED",
                    "Gateway Worker 已断开"
                );
            }
        } catch (Exception e) {
            // Any exception lands here, including the failed disable persistence thrown above, and
            // is handed to GatewayUtils.reportError.
            Logger.error("CursorGatewayForward 处理失败: " + ctx.type + " " + e.getMessage());
            GatewayUtils.reportError(e, new StringBuilder("Gateway 处理失败: "), ctx, null);
        }
    }
}
