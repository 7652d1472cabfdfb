/*
 * Serves two IME commands chosen by message type: restoring a previously saved input method and
 * switching to a named one. Both are delegated to the CursorCapabilityController singleton.
 * Controller errors carry their own error code, which is passed through to the caller. Any other
 * exception becomes IME_INTERNAL_ERROR with a fixed message, and unknown types get
 * UNKNOWN_IME_METHOD.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.util.GatewayUtils;

import org.json.JSONObject;

/**
 * IME handler: restores or switches the input method through CursorCapabilityController.
 */
public final class ImeHandler implements MessageHandler {

    private static final String TAG = "ImeHandler";
    /**
     * Component name used when switchIme names no input method.
     */
    private static final String CURSOR_INPUT_METHOD =
            "com.lanviza.valvivik.cursor/.CursorInputMethodService";

    /**
     * Fetched once when the handler is created, so both commands go through the same controller
     * reference.
     */
    private final CursorCapabilityController controller = CursorCapabilityController.getInstance();

    @Override
    public void handle(MessageContext ctx) {
        String type = ctx.type;
        switch (type) {
            case "restoreInputMethod":
                handleRestoreInputMethod(ctx);
                break;
            case "switchIme":
                handleSwitchIme(ctx);
                break;
            default:
                ctx.replyError("UNKNOWN_IME_METHOD", "不支持的输入法操作");
                break;
        }
    }

    // ───────────── 输入法还原 ─────────────

    private void handleRestoreInputMethod(MessageContext ctx) {
        try {
            String original = controller.restoreOriginalInputMethod();
            JSONObject data = new JSONObject();
            data.put("restored", true);
            data.put("ime", original);
            ctx.replySuccess(data);
            Logger.info(TAG + " 输入法已还原: " + original);
        } catch (CursorCapabilityController.CapabilityException e) {
            // Having no saved original is answered as a success with restored=false and reason
            // no_original_ime, so callers can tell it apart from a real failure. If building that
            // reply throws, control falls through to the error reply below with the exception's
            // own code.
            if ("ORIGINAL_IME_UNAVAILABLE".equals(e.errorCode)) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("restored", false);
                    data.put("reason", "no_original_ime");
                    ctx.replySuccess(data);
                    return;
                } catch (Exception inner) {
                    GatewayUtils.logError(inner, new StringBuilder(TAG + " 构造无原输入法回包失败: "));
                }
            }
            Logger.error(TAG + " 还原输入法失败: " + e.getMessage());
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG + " 还原输入法异常: " + e.getMessage(), e);
            ctx.replyError("IME_INTERNAL_ERROR", "输入法还原异常");
        }
    }

    // ───────────── 手动切换输入法 ─────────────

    private void handleSwitchIme(MessageContext ctx) {
        // A missing key and an empty string both fall back to the cursor input method. The reply
        // reports the value returned by the controller, not the requested one.
        String ime = ctx.request.optString("ime", CURSOR_INPUT_METHOD);
        if (ime == null || ime.isEmpty()) {
            ime = CURSOR_INPUT_METHOD;
        }
        try {
            String current = controller.switchInputMethod(ime);
            JSONObject data = new JSONObject();
            data.put("switched", true);
            data.put("ime", current);
            ctx.replySuccess(data);
            Logger.info(TAG + " 默认输入法已设置: " + current);
        } catch (CursorCapabilityController.CapabilityException e) {
            Logger.error(TAG + " switchIme 失败: " + e.getMessage());
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG + " switchIme 异常: " + e.getMessage(), e);
            ctx.replyError("IME_INTERNAL_ERROR", "输入法切换异常");
        }
    }
}
