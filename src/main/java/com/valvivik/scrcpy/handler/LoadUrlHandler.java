package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.Logger;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 处理 loadUrl 消息：仅通过 DeepLink intent 实现打开 WebView
 */
public class LoadUrlHandler implements MessageHandler {
    private static final String TAG = "LoadUrlHandler";

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject json = ctx.request;
            String url = json.optString("url", "");
            // A missing url and an empty one are treated alike, because optString falls back to
            // the empty default.
            if (url.isEmpty()) {
                ctx.replyError(null, "loadUrl 消息缺少 url 参数");
                return;
            }
            String script = json.optString("script", "").trim();
            JSONObject loadUrlParams = json.optJSONObject("params");
            String autoFullScreenStr = "false";
            String platform = "android";
            if (loadUrlParams != null) {
                autoFullScreenStr = loadUrlParams.optString("autoFullScreen", "false");
                platform = loadUrlParams.optString("platform", "android");
            }

            StringBuilder deepLinkUrl = new StringBuilder();
            deepLinkUrl.append("valvivik://webview?url=").append(URLEncoder.encode(url, "UTF-8"));
            deepLinkUrl.append("&autoFullScreen=").append(autoFullScreenStr);
            // The platform parameter is added only when it differs from the default android, and a
            // trimmed, non-empty script is encoded the same way as the url.
            if (!"android".equals(platform)) {
                deepLinkUrl.append("&platform=").append(platform);
            }
            if (!script.isEmpty()) {
                deepLinkUrl.append("&script=").append(URLEncoder.encode(script, "UTF-8"));
            }

            String deepLink = deepLinkUrl.toString();
            Logger.info(TAG + " 发送 DeepLink: " + deepLink);
            Command.execReadOutput("am", "start", "-a", "android.intent.action.VIEW", "-d", deepLink);

            // 回复成功
            JSONObject resp = new JSONObject();
            resp.put("ok", true);
            resp.put("type", "loadUrl");
            ctx.reply(resp.toString());

            Logger.info(TAG + " loadUrl DeepLink 已发送");
        } catch (Exception e) {
            Logger.error(TAG + " 处理 loadUrl 消息失败: " + e.getMessage());
            GatewayUtils.reportError(e, new StringBuilder("loadUrl 处理失败: "), ctx, null);
        }
    }
}
