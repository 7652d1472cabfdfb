package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.screen.ScrcpyOptions;
import app.screen.ScreenGateway;
import app.screen.ScreenGatewaySession;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.screen.ScreenControlException;
import com.valvivik.scrcpy.util.Logger;

import org.json.JSONObject;

/**
 * Screen-control messages (info, start, stop, heartbeat, receiver-ready and bootstrap ACK) over
 * the ScreenGateway API; a session belongs to the sending connection, or to the remote session a
 * gateway-forwarded message names.
 */
public final class ScreenControlHandler implements MessageHandler {
    public static final String[] TYPES = {
            "screenControlInfo",
            "screenControlStart",
            "screenControlStop",
            "screenControlHeartbeat",
            "screenControlVideoReceiverReady",
            "screenControlVideoBootstrapReady"
    };

    public final ScreenGateway gateway;

    public ScreenControlHandler() {
        ScreenGateway existing = ScreenGateway.instance;
        this.gateway = existing != null ? existing : new ScreenGateway();
    }

    /**
     * The owner label of a connection: the one the disconnect path passes to
     * ScreenGateway.notifyOwnerDisconnected.
     */
    public static String labelOf(Object owner) {
        return "ws:" + Integer.toHexString(System.identityHashCode(owner));
    }

    public static String labelOf(MessageContext ctx) {
        String remote = ctx.request.optString("_gatewayRemoteSession", "");
        if (!remote.isEmpty()) {
            return "remote:" + remote;
        }
        return labelOf(ctx.owner != null ? ctx.owner : ctx.taskContext);
    }

    @Override
    public void handle(MessageContext ctx) {
        JSONObject request = ctx.request;
        String label = labelOf(ctx);
        String sessionId = request.optString("sessionId", "");
        try {
            switch (ctx.type) {
                case "screenControlInfo":
                    ctx.replySuccess(gateway.buildCapabilities(label));
                    return;
                case "screenControlStart": {
                    ScrcpyOptions opt;
                    try {
                        opt = ScrcpyOptions.fromJson(request);
                    } catch (IllegalArgumentException invalid) {
                        String message = String.valueOf(invalid.getMessage());
                        int colon = message.indexOf(':');
                        String code = colon > 0 && message.substring(0, colon).matches("[A-Z0-9_]+")
                                ? message.substring(0, colon) : "SCREEN_CONTROL_INVALID_OPTIONS";
                        ctx.replyError(code, message);
                        return;
                    }
                    JSONObject ack = gateway.startSession(opt,
                            request.optBoolean("replaceExisting", false),
                            label,
                            request.optBoolean("multiSession", false),
                            ctx.connection);
                    ctx.replySuccess(ack);
                    return;
                }
                case "screenControlStop": {
                    gateway.stopSession(label, sessionId);
                    JSONObject data = new JSONObject();
                    data.put("sessionId", sessionId);
                    data.put("stopped", true);
                    ctx.replySuccess(data);
                    return;
                }
                case "screenControlHeartbeat": {
                    String id = gateway.resolveSessionId(label, sessionId);
                    ScreenGatewaySession session = gateway.findSession(id);
                    if (session == null) {
                        throw new ScreenControlException("SCREEN_SESSION_NOT_OWNED", "屏幕会话已结束或不属于当前连接");
                    }
                    session.touch();
                    JSONObject data = new JSONObject();
                    data.put("sessionId", id);
                    data.put("state", GatewayUtils.stateName(session.state));
                    ctx.replySuccess(data);
                    return;
                }
                case "screenControlVideoReceiverReady": {
                    String id = gateway.resolveSessionId(label, sessionId);
                    ctx.replySuccess(gateway.markReceiverReady(request.optInt("protocolVersion", 0), id));
                    return;
                }
                case "screenControlVideoBootstrapReady": {
                    String id = gateway.resolveSessionId(label, sessionId);
                    ctx.replySuccess(gateway.markBootstrapReady(id,
                            request.optInt("protocolVersion", 0),
                            request.optLong("bootstrapId", 0L)));
                    return;
                }
                default:
                    ctx.replyError("UNSUPPORTED_TYPE", "不支持的屏幕控制消息: " + ctx.type);
            }
        } catch (Throwable e) {
            if (e instanceof ScreenControlException) {
                Logger.warn("[ScreenGateway] " + ctx.type + " 失败 code=" + ((ScreenControlException) e).errorCode + ": " + e.getMessage());
                ctx.replyError(((ScreenControlException) e).errorCode, e.getMessage());
                return;
            }
            Logger.warn("[ScreenGateway] " + ctx.type + " 异常: " + e.getMessage(), e);
            ctx.replyError("SCREEN_CONTROL_INTERNAL_ERROR", String.valueOf(e.getMessage()));
        }
    }
}
