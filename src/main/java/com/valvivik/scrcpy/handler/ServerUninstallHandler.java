/*
 * Handles server uninstall messages from app or gateway clients. It checks the protocol version
 * and requestId, sends start or status to the uninstall orchestrator, and returns the
 * orchestrator's data as the success reply.
 */
package com.valvivik.scrcpy.handler;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

public final class ServerUninstallHandler implements MessageHandler {

    private final ClientManager clientManager;

    public ServerUninstallHandler(ClientManager clientManager) {
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        // The client type is looked up from the message owner's socket; only APP and GATEWAY may
        // uninstall.
        ClientType clientType = clientManager.getClientMode((WebSocket) ctx.owner);
        if (clientType != ClientType.APP && clientType != ClientType.GATEWAY) {
            ctx.replyError("FORBIDDEN", "无权卸载电视遥控服务端");
            return;
        }
        JSONObject request = ctx.request;
        // A missing protocolVersion defaults to 0 and is rejected; only 1 is accepted.
        if (request.optInt("protocolVersion", 0) != 1) {
            ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的服务卸载协议版本");
            return;
        }
        String requestId = request.optString("requestId", "").trim();
        // requestId must be 1 to 128 characters of letters, digits, dot, underscore, colon or
        // hyphen after trimming. For example, "req-1:a" passes, while "req 1" fails because of the
        // space.
        if (requestId.isEmpty() || requestId.length() > 128 || !requestId.matches("[A-Za-z0-9._:-]+")) {
            ctx.replyError("INVALID_REQUEST", "requestId 无效");
            return;
        }
        String action = request.optString("action", "").trim();
        JSONObject data;
        // action is trimmed and matched case-sensitively.
        if ("start".equals(action)) {
            data = ServerUninstallOrchestrator.getInstance().start(requestId);
        } else if ("status".equals(action)) {
            data = ServerUninstallOrchestrator.getInstance().status(requestId);
        } else {
            ctx.replyError("INVALID_REQUEST", "action 仅支持 start/status");
            return;
        }
        ctx.replySuccess(data);
    }
}
