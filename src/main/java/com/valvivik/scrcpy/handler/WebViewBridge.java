package com.valvivik.scrcpy.handler;

import app.dispatch.ClientManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimeDebugFlags;
import com.valvivik.scrcpy.util.TraceLogger;

import org.java_websocket.WebSocket;

/**
 * WebView 桥：把发给 WebView 的消息原样转发给已注册（webviewRegister）的 WebView 客户端；未连接时回错误。
 */
public class WebViewBridge implements MessageHandler {

    private static final String TAG = "WebViewBridge";

    private final ClientManager clientManager;

    public WebViewBridge(ClientManager clientManager) {
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        WebSocket webview = clientManager.webViewSocket;
        if (webview == null || !webview.isOpen()) {
            Logger.warn(TAG + " WebView 未连接，无法转发: " + ctx.type);
            ctx.replyError("WEBVIEW_NOT_CONNECTED", "WebView 未连接");
            return;
        }
        try {
            webview.send(ctx.request.toString());
            Logger.debug(TAG + " 已转发 → webview: " + ctx.type);
            if (RuntimeDebugFlags.isEnabled(RuntimeDebugFlags.WEBVIEW)) {
                TraceLogger.trace("WEBVIEW", "forward type=" + ctx.type + " ok=true");
            }
        } catch (Exception e) {
            Logger.error(TAG + " 转发到 WebView 失败: " + e.getMessage());
            ctx.replyError("WEBVIEW_FORWARD_FAILED", "转发失败: " + e.getMessage());
        }
    }
}
