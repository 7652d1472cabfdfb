/*
 * Receives either the JSON reply to a request or a failure carrying its key and error text.
 */
package app.dispatch;

import org.json.JSONObject;

/**
 * 请求回复回调。
 */
public interface ReplyCallback {
    void onReply(MessageContext peer, JSONObject reply);

    void onFailure(MessageContext peer, String key, String error);
}
