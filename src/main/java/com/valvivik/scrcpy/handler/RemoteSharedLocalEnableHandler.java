/*
 * Performs local authorization for shared remote access. It checks that the stored recovery
 * belongs to this device, then posts the caller's memberId and appDeviceId with the recovery token
 * to the coordination service. On success it marks the recovery as shared and hands any returned
 * deviceAccess to the worker, requiring a matching credentialVersion. It then saves the recovery
 * and persists the desired-enabled state. Rejections below HTTP 500 also try to abort a pending
 * initialization. Server errors and all exceptions are reported as uncertain rather than failed.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.gateway.GatewayAccessStateStore;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.Logger;

import org.json.JSONObject;

import app.util.GatewayUtils;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * 服务端本地授权：向协调服务验证 recoveryToken，并把返回的设备访问状态同步给 Worker。
 */
public final class RemoteSharedLocalEnableHandler implements MessageHandler {

    /**
     * 初始化已被控制面拒绝且仍处于 initializing 时，通知 Worker 中止初始化。
     *
     * @param recovery 已验证存在的本地恢复材料
     */
    private static void abortRejectedInitialization(JSONObject recovery) {
        JSONObject deviceAccess = recovery.optJSONObject("deviceAccess");
        // Only a stored deviceAccess whose accessMode is initializing can need an abort.
        if (deviceAccess == null || !"initializing".equals(deviceAccess.optString("accessMode"))) {
            return;
        }
        try {
            // The service is asked again, and the abort is sent only when both the local record
            // and the current server state say initializing.
            JSONObject current = RemoteGatewayAutoRecovery.queryDeviceAccess(recovery);
            if (current == null || !"initializing".equals(current.optString("accessMode"))) {
                return;
            }
            // The abort carries the stored credentialVersion; optLong yields 0 when it is missing.
            JSONObject abort = new JSONObject().put("type", "cursorGatewayAbortInitialization")
                    .put("credentialVersion", deviceAccess.optLong("credentialVersion"));
            // The worker's reply is not inspected; only a thrown exception is noticed.
            GatewayWorkerSupervisor.getInstance()
                    .request(abort, 3000L);
        } catch (Exception e) {
            // The failure is logged and swallowed, so the caller still sends its rejection reply.
            GatewayUtils.logWarnException(
                    e, new StringBuilder("[RemoteShared] 初始化拒绝后的关闭未确认，保留截止补偿: "));
        }
    }

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject body = ctx.request;
            JSONObject recovery = RemoteGatewayRecoveryStore.read();
            if (recovery == null) {
                throw new IllegalStateException("请先初始化外网访问");
            }
            String localDeviceId = DeviceInfoProvider.getInstance().getDeviceId();
            // The recovery must belong to this device; a mismatch ends in the uncertain error
            // reply via the catch below.
            if (!localDeviceId.equals(recovery.optString("tvDeviceId"))) {
                throw new IllegalStateException("电视身份与网关配置不一致");
            }
            // Trailing slashes are stripped in the loop below, so the appended endpoint path has
            // exactly one separator.
            String baseUrl = recovery.optString("remoteServerBaseUrl", "");
            if (baseUrl.isEmpty()) {
                throw new IllegalStateException("缺少协调服务地址");
            }
            while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", localDeviceId);
            requestBody.put("deviceName", recovery.optString("deviceName", localDeviceId));
            // getString throws when memberId or appDeviceId is missing from the request or
            // recoveryToken is missing from the recovery; that is reported as uncertain.
            requestBody.put("memberId", body.getString("memberId"));
            requestBody.put("appDeviceId", body.getString("appDeviceId"));
            requestBody.put("recoveryToken", recovery.getString("recoveryToken"));
            RemoteGatewayHttp.Response response = RemoteGatewayHttp.post(
                    baseUrl + "/remote-shared/local-enable", requestBody);
            // The body is parsed before the status is checked, so a non-JSON response also ends as
            // uncertain.
            JSONObject parsed = new JSONObject(response.body);
            // Success needs both HTTP 200 and code 0; a missing code reads as -1.
            if (response.code != 200 || parsed.optInt("code", -1) != 0) {
                // Any status below 500 counts as a definite rejection, including HTTP 200 with a
                // non-zero code.
                if (response.code < 500) {
                    abortRejectedInitialization(recovery);
                }
                ctx.replyError(response.code >= 500 ? "REMOTE_LOCAL_ENABLE_UNCERTAIN" :
                        "REMOTE_LOCAL_ENABLE_FAILED", parsed.optString("message", "本地授权验证失败"));
                return;
            }
            // The flag is set on the in-memory copy and persisted only by the save below; after
            // that, buildInfo no longer returns the token.
            recovery.put("sharedAccess", true);
            JSONObject data = parsed.getJSONObject("data");
            // 控制面返回的 deviceAccess 先交付 Worker 并确认，再写入本地 recovery。
            JSONObject deviceAccess = data.optJSONObject("deviceAccess");
            if (deviceAccess != null) {
                JSONObject sync = new JSONObject()
                        .put("type", "cursorGatewayDeviceAccess")
                        .put("deviceAccess", deviceAccess);
                JSONObject syncResponse = GatewayWorkerSupervisor.getInstance().request(
                        sync, 8000L);
                // The worker must answer with a status message that is configured and reports the
                // same credentialVersion; otherwise the sync is treated as unconfirmed.
                if (!"cursorGatewayStatus".equals(syncResponse.optString("type")) ||
                        !syncResponse.optBoolean("configured", false) ||
                        syncResponse.optLong("credentialVersion") !=
                                deviceAccess.optLong("credentialVersion")) {
                    throw new IllegalStateException("永久/试用设备状态同步未确认");
                }
                // deviceAccess is written into the recovery only after the worker has confirmed
                // it.
                recovery.put("deviceAccess", deviceAccess);
            }
            // save keeps the existing createdAtMs and rewrites updatedAtMs.
            RemoteGatewayRecoveryStore.save(recovery);
            if (!GatewayAccessStateStore.write(true, "localEnableConfirmed")) {
                // By this point the recovery is already saved as shared, and only the desired
                // state failed to persist.
                throw new IllegalStateException("本地授权已完成，开启状态待持久化确认");
            }
            ctx.replySuccess(data);
        } catch (Exception e) {
            Logger.error("[RemoteShared] 本地授权失败 type=" + ctx.type, e);
            // Every exception, including a missing recovery or an identity mismatch, gets the same
            // uncertain code and message.
            ctx.replyError("REMOTE_LOCAL_ENABLE_UNCERTAIN", "授权结果暂未确认，请刷新远程设备列表");
        }
    }
}
