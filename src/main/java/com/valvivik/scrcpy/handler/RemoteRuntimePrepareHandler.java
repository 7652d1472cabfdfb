/*
 * Handles the local_enable prepare message. It can start runtime preparation, then builds a status
 * reply from the runtime manager, the gateway worker, the recovery file and the desired-access
 * store. When the worker is ready, it also asks the worker for live gateway status with a 2000 ms
 * timeout. An online state clears any reported recovery error. An exception from any step produces
 * the single REMOTE_PREPARE_FAILED reply.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.gateway.GatewayAccessStateStore;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.Logger;

import org.json.JSONObject;

import app.runtime.RemoteRuntimeManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * local_enable prepare 入口：按需拉起网关 Worker prepare，并返回 recovery/desired 状态与恢复错误。
 */
public final class RemoteRuntimePrepareHandler implements MessageHandler {

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject body = ctx.request;
            // start defaults to false, so a request without it is a plain status poll.
            boolean start = body.optBoolean("start", false);
            if (start) {
                RemoteRuntimeManager.instance.startPrepare("local_enable", true);
                // Auto-recovery is triggered only when the worker is already ready; otherwise only
                // preparation is started.
                if (GatewayWorkerSupervisor.getInstance().isWorkerReady()) {
                    RemoteGatewayAutoRecovery.triggerAsync("local_enable_prepare");
                }
            }
            JSONObject data = RemoteRuntimeManager.instance.getStatus();
            GatewayWorkerSupervisor worker = GatewayWorkerSupervisor.getInstance();
            // workerReady reports isPreparedGeneration, while the live query below is gated on
            // isWorkerReady.
            data.put("workerReady", worker.isPreparedGeneration());
            // read throws on an empty or corrupt file, which sends the whole reply to the error
            // branch instead of reporting hasRecovery false.
            data.put("hasRecovery", RemoteGatewayRecoveryStore.read() != null);
            // Every state other than DISABLED counts as desired enabled.
            data.put("desiredEnabled", GatewayAccessStateStore.read() != GatewayAccessStateStore.DesiredState.DISABLED);
            data.put("recoveryError", RemoteGatewayAutoRecovery.getPreparationError());
            if (worker.isWorkerReady()) {
                JSONObject request = new JSONObject();
                request.put("type", "cursorGatewayStatus");
                JSONObject response = worker.request(request, 2000L);
                data.put("configured", response.optBoolean("configured", false));
                // online is true only when lastState is exactly "online".
                boolean online = "online".equals(response.optString("lastState", ""));
                data.put("online", online);
                if (online) {
                    // Once the gateway is online, a leftover preparation error is replaced with an
                    // empty string.
                    data.put("recoveryError", "");
                }
                data.put("connectionState", response.optString("lastState", ""));
            }
            ctx.replySuccess(data);
        } catch (Exception e) {
            // Only the requestId and the exception are logged; the client gets a generic message.
            Logger.error("[RemotePrepare] 状态读取失败 requestId=" + ctx.request.optString("requestId"), e);
            ctx.replyError("REMOTE_PREPARE_FAILED", "远程服务准备状态暂不可用，请重试");
        }
    }
}
