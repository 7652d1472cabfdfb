/*
 * Relays IME messages unchanged to the primary cursor socket. If the socket is missing or closed,
 * handle first asks CursorRuntimeSupervisor to bring the runtime up. It rereads the socket only
 * when that call reports success. A socket that is still unusable yields an error reply.
 * Successful forwards send no reply, only log lines built by formatImeDetail.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimeDebugFlags;
import com.valvivik.scrcpy.util.TraceLogger;

import app.dispatch.ClientManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.util.GatewayUtils;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * IME 消息转发器。
 * 将 IME 消息转发给 cursor；cursor 未连接时先尝试唤醒 Runtime，仍未连接则返回错误。
 */
public class ImeForwarder implements MessageHandler {

    private static final String TAG = "ImeForwarder";

    private final ClientManager clientManager;

    public ImeForwarder(ClientManager clientManager) {
        this.clientManager = clientManager;
    }

    /**
     * Builds a short log suffix that never includes the typed text. A commit logs only the text
     * length: "hello" gives " action=commit textLength=5". imeCursor logs the selection, with -1
     * for missing fields. Other types add nothing.
     */
    private static String formatImeDetail(String type, JSONObject req) {
        if ("imeInput".equals(type)) {
            String action = req.optString("action", "");
            if ("commit".equals(action)) {
                return " action=commit textLength=" + req.optString("text", "").length();
            }
            return " action=" + action;
        }
        if ("imeCursor".equals(type)) {
            return " selectionStart=" + req.optInt("selectionStart", -1) + " selectionEnd=" + req.optInt("selectionEnd", -1);
        }
        return "";
    }

    @Override
    public void handle(MessageContext ctx) {
        WebSocket cursor = clientManager.primarySocket;
        if (cursor == null || !cursor.isOpen()) {
            GatewayUtils.logWarn(new StringBuilder("ImeForwarder cursor 未连接，先尝试唤醒 Runtime 后再转发 IME 消息: "), ctx.type);
            // The socket is reread only on success. Otherwise the old null or closed reference
            // fails the check below.
            if (CursorRuntimeSupervisor.ensureRuntimeReady(clientManager, 3000L)) {
                cursor = clientManager.primarySocket;
            }
            if (cursor == null || !cursor.isOpen()) {
                ctx.replyError(null, "cursor 输入法服务未连接");
                return;
            }
        }
        try {
            JSONObject req = ctx.request;
            String msgType = req.optString("type", "");
            String imeDetail = formatImeDetail(msgType, req);
            // The whole request object is sent as-is, including its type field. msgType is read
            // from the request, while the failure trace uses ctx.type.
            cursor.send(req.toString());
            Logger.debug("ImeForwarder 已转发 → cursor: " + msgType + imeDetail);
            TraceLogger.debug("IME", "转发到 cursor type=" + msgType + imeDetail + " ok=true");
            if (RuntimeDebugFlags.isEnabled("ime")) {
                TraceLogger.trace("IME", "forward type=" + msgType + imeDetail + " ok=true");
            }
        } catch (Exception e) {
            Logger.error("ImeForwarder 转发 IME 消息失败: " + e.getMessage());
            if (RuntimeDebugFlags.isEnabled("ime")) {
                TraceLogger.trace("IME", "forward type=" + ctx.type + " ok=false reason=" + e.getMessage());
            }
            GatewayUtils.reportError(e, new StringBuilder("转发失败: "), ctx, null);
        }
    }
}
