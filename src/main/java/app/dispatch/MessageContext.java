package app.dispatch;

import org.json.JSONObject;

/**
 * One incoming WebSocket message and the channel its replies go back on. Replies echo the
 * message type and its requestId.
 */
public final class MessageContext {

    public final String type;
    public final JSONObject request;
    /**
     * The sending WebSocket, or null when the message did not come from a socket.
     */
    public final Object owner;
    public final ClientChannel connection;
    public final WsServer server;
    /**
     * Identity used in place of owner when owner is null.
     */
    public final Object taskContext;

    public MessageContext(String type, JSONObject request, Object owner, ClientChannel connection,
                          WsServer server, Object taskContext) {
        this.type = type;
        this.request = request;
        this.owner = owner;
        this.connection = connection;
        this.server = server;
        this.taskContext = taskContext;
    }

    /**
     * Sends an envelope the handler built itself; the requestId is added when it is missing.
     */
    public void reply(String json) {
        String requestId = request == null ? "" : request.optString("requestId", "");
        if (!requestId.isEmpty()) {
            try {
                JSONObject envelope = new JSONObject(json);
                if (!envelope.has("requestId")) {
                    envelope.put("requestId", requestId);
                    json = envelope.toString();
                }
            } catch (Exception ignored) {
                // 非 JSON 原样发送
            }
        }
        connection.send(json);
    }

    public void replySuccess(JSONObject data) {
        try {
            JSONObject envelope = envelope(true);
            envelope.put("data", data != null ? data : new JSONObject());
            connection.send(envelope.toString());
        } catch (Exception ignored) {
        }
    }

    public void replyError(String code, String message) {
        try {
            JSONObject envelope = envelope(false);
            if (code != null) {
                envelope.put("code", code);
            }
            envelope.put("message", message != null ? message : "");
            connection.send(envelope.toString());
        } catch (Exception ignored) {
        }
    }

    public void replyError(String message) {
        replyError(null, message);
    }

    private JSONObject envelope(boolean ok) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("ok", ok);
        envelope.put("type", type);
        String requestId = request == null ? "" : request.optString("requestId", "");
        if (!requestId.isEmpty()) {
            envelope.put("requestId", requestId);
        }
        return envelope;
    }
}
