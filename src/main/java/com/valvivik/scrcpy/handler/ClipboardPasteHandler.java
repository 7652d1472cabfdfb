package com.valvivik.scrcpy.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.KeyEventHelper;
import com.valvivik.scrcpy.util.Logger;

/**
 * clipboardPaste：把请求中的 text 写入设备剪贴板，再注入 KEYCODE_PASTE 粘贴到当前焦点（运行在 CLIPBOARD 队列的 Looper 线程上）。
 */
public class ClipboardPasteHandler implements MessageHandler {

    private static final String TAG = "ClipboardPasteHandler";

    @Override
    public void handle(MessageContext ctx) {
        String text = ctx.request.optString("text", null);
        if (text == null) {
            ctx.replyError("INVALID_PARAM", "缺少 text 参数");
            return;
        }
        ClipboardManager clipboard;
        try {
            clipboard = (ClipboardManager) FakeContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
        } catch (Throwable t) {
            clipboard = null;
            Logger.error(TAG + " 获取剪贴板服务失败: " + t.getMessage());
        }
        if (clipboard == null) {
            ctx.replyError("CLIPBOARD_UNAVAILABLE", "剪贴板服务不可用");
            return;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("valvivik", text));
        } catch (Throwable t) {
            Logger.error(TAG + " 写入剪贴板失败: " + t.getMessage());
            ctx.replyError("CLIPBOARD_SET_FAILED", "写入剪贴板失败: " + t.getMessage());
            return;
        }
        Logger.info(TAG + " 已写入剪贴板 textLength=" + text.length());
        if (!KeyEventHelper.injectKeyCode(KeyEvent.KEYCODE_PASTE)) {
            Logger.warn(TAG + " 注入粘贴键失败，文本已留在剪贴板");
        }
        ctx.replySuccess(null);
    }
}
