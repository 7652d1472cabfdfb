/*
 * Looks up stored upload results by owner and request id, and offers static helpers that inject a
 * key event and restore the default pointer icon through the InputManager wrapper. The handler
 * checks both identity tokens, then reads the shared UploadJournal under its lock, loading and
 * pruning before the lookup. It replies with a copy of the entry or with an error code. The static
 * helpers share no state with the handler; each fetches the InputManager and skips its work when
 * that is null.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.view.KeyEvent;
import android.view.PointerIcon;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.InputManager;
import app.track.UploadIdentity;
import app.track.UploadJournal;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import org.json.JSONObject;

/**
 * 处理上传结果查询以及按键注入等请求。
 */
public final class DeleteRequestHandler implements MessageHandler {

    public DeleteRequestHandler(int id) {}

    @Override
    public void handle(MessageContext context) {
        JSONObject request = context.request;
        String owner = request.optString("uploadOwner", "");
        String requestId = request.optString("requestId", "");
        // Values are trimmed before the token check, so " r1 " is accepted as "r1". A missing
        // field becomes "" and is then judged by isSafeToken like any other value.
        String safeOwner = UploadIdentity.trimOrEmpty(owner);
        String safeRequestId = UploadIdentity.trimOrEmpty(requestId);
        if (!UploadIdentity.isSafeToken(safeOwner) || !UploadIdentity.isSafeToken(safeRequestId)) {
            context.replyError("INVALID_UPLOAD_IDENTITY", "上传结果身份不完整");
            return;
        }
        UploadJournal journal = UploadJournal.instance;
        JSONObject result;
        // Load, prune and lookup all run under one hold of the journal's lock, so no other thread
        // holding it can change entries between these steps. Because pruning runs first, any entry
        // it removes is not found here.
        synchronized (journal.lock) {
            journal.ensureLoaded();
            journal.pruneExpired();
            // The key joins owner and request id with a newline: owner "u1" and request "r1" give
            // "u1\nr1".
            result = journal.entries.get(safeOwner + "\n" + safeRequestId);
            if (result != null) {
                try {
                    // 返回副本；复制失败时沿用原对象。
                    result = new JSONObject(result.toString());
                } catch (Exception ignored) {
                }
            }
        }
        // The reply is sent after the lock is released, so a slow reply does not block other users
        // of the journal.
        if (result == null) {
            context.replyError("UPLOAD_RESULT_NOT_FOUND", "尚未找到该上传结果");
            return;
        }
        context.replySuccess(result);
    }

    public static boolean injectKeyEvent(HidReport report) {
        // 将按键描述注入为 KeyEvent，返回是否成功。
        InputManager inputManager = InputManager.getInstance();
        final int keyCode = report.keyCode;
        if (inputManager == null) {
            Logger.error("BtMouseKey InputManager 不可用 keyCode=" + keyCode);
            return false;
        }
        // Each report field is passed through unchanged; the -1 fills the deviceId argument of the
        // KeyEvent constructor.
        KeyEvent event =
                new KeyEvent(
                        report.downTime,
                        report.eventTime,
                        report.action,
                        report.keyCode,
                        report.repeat,
                        report.metaState,
                        -1,
                        report.scanCode,
                        report.flags,
                        report.source);
        boolean injected = inputManager.injectInputEvent(
                event,
                1);
        // A failure is only logged; the caller still gets the false result to act on.
        if (!injected) {
            Logger.error("BtMouseKey 注入失败 action=" + report.action
                    + " keyCode=" + keyCode
                    + " scanCode=" + report.scanCode);
        }
        return injected;
    }

    public static void resetPointerIcon() {
        // 恢复默认指针图标。
        InputManager inputManager = InputManager.getInstance();
        if (inputManager != null) {
            inputManager.setPointerIconType(PointerIcon.TYPE_DEFAULT);
        }
    }
}
