/*
 * Forwards a force-landscape query to the primary cursor socket and does not answer the caller
 * itself. It registers ctx with the dispatcher under a fresh request id, together with the
 * expected force_landscape_state reply type, an expiry, and a timeout code and message. It then
 * sends the query carrying that id, so the caller's answer is produced by the dispatcher.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import java.util.UUID;

import app.dispatch.ClientManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageDispatcher;
import app.dispatch.MessageHandler;
import app.util.GatewayUtils;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * 强制横屏查询处理器。
 * 将 force_landscape_query 转发到 cursor，并按 requestId 登记等待 force_landscape_state 回包的请求。
 */
public class ForceLandscapeQueryHandler implements MessageHandler {
    private static final String TAG = "ForceLandscapeQuery";
    /**
     * Milliseconds handed to the dispatcher as the expiry of each registered query.
     */
    private static final long PENDING_EXPIRY_MS = 6000L;

    private final ClientManager clientManager;
    private final MessageDispatcher dispatcher;

    public ForceLandscapeQueryHandler(ClientManager clientManager, MessageDispatcher dispatcher) {
        this.clientManager = clientManager;
        this.dispatcher = dispatcher;
    }

    @Override
    public void handle(MessageContext ctx) {
        WebSocket cursor = clientManager.primarySocket;
        if (cursor == null || !cursor.isOpen()) {
            Logger.warn("ForceLandscapeQuery cursor 未连接，无法查询强制横屏状态");
            ctx.replyError(null, "cursor 未连接");
            return;
        }
        try {
            // Registration happens before send, so the pending entry already exists however
            // quickly the reply comes back. The random UUID is what ties that reply to this ctx.
            String requestId = UUID.randomUUID().toString();
            dispatcher.addPendingRequest(requestId, "force_landscape_state", ctx, PENDING_EXPIRY_MS,
                    "FORCE_LANDSCAPE_QUERY_TIMEOUT", "查询强制横屏状态超时");

            JSONObject query = new JSONObject();
            query.put("type", "force_landscape_query");
            query.put("requestId", requestId);
            cursor.send(query.toString());
            Logger.debug("ForceLandscapeQuery 已转发查询 → cursor" + ", requestId=" + requestId);
        } catch (Exception e) {
            Logger.error("ForceLandscapeQuery 转发 force_landscape_query 失败: " + e.getMessage());
            // Any failure in registration, JSON building or sending is reported to ctx through
            // GatewayUtils.
            GatewayUtils.reportError(e, new StringBuilder("转发失败: "), ctx, null);
        }
    }

}
