package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageDispatcher;
import app.dispatch.MessageHandler;
import app.dispatch.ReplyCallback;

import com.valvivik.scrcpy.util.Logger;

import java.util.Iterator;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * 光标运行时恢复协调器：由 MessageDispatcher 持有，转发 cursorRecoveryLogs 查询给 cursor 并回复其
 * cursorRecoveryLogsResult；服务停止时 shutdown（只停一次）。
 */
public final class CursorRuntimeRecoveryCoordinator implements MessageHandler, ReplyCallback {

    private static final long QUERY_TIMEOUT_MS = 10_000L;

    public volatile MessageDispatcher dispatcher;

    private volatile boolean shutdown;

    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        Logger.info("CursorRecovery 已停止");
    }

    @Override
    public void handle(MessageContext ctx) {
        MessageDispatcher router = dispatcher;
        WebSocket cursor = router == null ? null : router.clientManager.primarySocket;
        if (shutdown || cursor == null || !cursor.isOpen()) {
            ctx.replyError("CURSOR_NOT_CONNECTED", "cursor 未连接，无法查询自愈日志");
            return;
        }
        try {
            String requestId = UUID.randomUUID().toString();
            router.addCursorRecoveryRequest(requestId, ctx, QUERY_TIMEOUT_MS, this);
            JSONObject query = new JSONObject(ctx.request.toString());
            query.put("requestId", requestId);
            cursor.send(query.toString());
            Logger.debug("CursorRecovery 已转发自愈日志查询 → cursor, requestId=" + requestId);
        } catch (Exception e) {
            Logger.error("CursorRecovery 转发自愈日志查询失败: " + e.getMessage());
            ctx.replyError("CURSOR_QUERY_FAILED", "转发失败: " + e.getMessage());
        }
    }

    @Override
    public void onReply(MessageContext peer, JSONObject reply) {
        try {
            JSONObject data = new JSONObject();
            Iterator<String> keys = reply.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"type".equals(key) && !"requestId".equals(key)) {
                    data.put(key, reply.get(key));
                }
            }
            peer.replySuccess(data);
        } catch (Exception e) {
            peer.replyError("CURSOR_QUERY_FAILED", e.getMessage());
        }
    }

    @Override
    public void onFailure(MessageContext peer, String key, String error) {
        peer.replyError(key, error);
    }
}
