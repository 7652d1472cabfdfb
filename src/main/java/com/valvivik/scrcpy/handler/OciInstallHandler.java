/*
 * Handles three messages that share one OciApkInstaller. ociInstallApk validates namespace, name
 * and tag and starts an OciInstallTask on a worker thread; ociInstallApkContinue answers a
 * confirmation that task waits for; clearApkCache prunes the APK cache while no install runs. The
 * installer's installing flag limits installs to one at a time, confirmLatch, pendingName,
 * pendingTag and confirmResult carry the confirmation handshake, and close cancels everything.
 * Progress, prompts and results go back as ociInstallApkProgress, ociInstallApkConfirm and
 * ociInstallApkResult replies on the requesting context.
 */
package com.valvivik.scrcpy.handler;

import app.oci.OciApkInstaller;
import app.oci.OciInstallTask;
import app.oci.OperationCallback;
import app.util.GatewayUtils;
import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.util.Logger;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * OCI 安装处理器。
 * <p>
 * 处理 OCI 安装请求（ociInstallApk）、确认继续（ociInstallApkContinue）
 * 以及清理 APK 缓存（clearApkCache）。
 */
public class OciInstallHandler implements MessageHandler {
    private static final String TAG = "OciInstallHandler";

    /**
     * Owned by this handler; every message type and close read or change the flags and references
     * on this single instance.
     */
    private final OciApkInstaller ociApkInstallService = new OciApkInstaller();

    @Override
    public void handle(MessageContext ctx) {
        JSONObject json = ctx.request;
        switch (ctx.type) {
            case "ociInstallApk":
                handleOciInstallApk(json, ctx);
                break;
            case "ociInstallApkContinue":
                handleOciInstallApkContinue(json);
                break;
            case "clearApkCache":
                handleClearApkCache(ctx);
                break;
            // Unknown types are ignored without a reply.
            default:
                break;
        }
    }

    private void handleClearApkCache(MessageContext ctx) {
        // Refuses while an install runs. pruneCache can still report busy through
        // IllegalStateException, which maps to the same BUSY code.
        if (ociApkInstallService.installing.get()) {
            ctx.replyError("BUSY", "安装进行中，暂时不能清理 APK 缓存");
            return;
        }
        final long[] stats;
        try {
            stats = ociApkInstallService.pruneCache();
        } catch (IllegalStateException e) {
            ctx.replyError("BUSY", e.getMessage());
            return;
        }
        // Element 0 of the pair from pruneCache is sent as count and element 1 as size.
        int count = (int) stats[0];
        long totalSize = stats[1];
        try {
            JSONObject response = new JSONObject();
            response.put("type", "clearApkCacheResult");
            JSONObject data = new JSONObject();
            data.put("success", true);
            data.put("count", count);
            data.put("size", totalSize);
            response.put("data", data);
            ctx.reply(response.toString());
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder(TAG + " 发送清理结果失败: "));
        }
    }

    private void handleOciInstallApk(JSONObject json, MessageContext ctx) {
        JSONObject data = json.optJSONObject("data");
        // A missing data object is answered with an INVALID_PARAM result whose name and tag are
        // empty strings.
        if (data == null) {
            sendOciError("", "", "INVALID_PARAM", "data 不能为空", ctx);
            return;
        }

        // Each field is trimmed before the checks, so a value of only spaces counts as empty.
        String namespace = data.optString("namespace", null);
        if (namespace != null) {
            namespace = namespace.trim();
        }
        String name = data.optString("name", null);
        if (name != null) {
            name = name.trim();
        }
        String tag = data.optString("tag", null);
        if (tag != null) {
            tag = tag.trim();
        }

        // Emptiness is checked in the order namespace, name, tag, and only the first failure is
        // reported; sendOciError turns a still-null name or tag into an empty string.
        if (namespace == null || namespace.isEmpty()) {
            sendOciError(name, tag, "INVALID_PARAM", "namespace 不能为空", ctx);
            return;
        }
        if (name == null || name.isEmpty()) {
            sendOciError(name, tag, "INVALID_PARAM", "name 不能为空", ctx);
            return;
        }
        if (tag == null || tag.isEmpty()) {
            sendOciError(name, tag, "INVALID_PARAM", "tag 不能为空", ctx);
            return;
        }

        ProfileHelpers.appendAndLog(new StringBuilder(TAG + " 收到 OCI 安装请求: ")
                .append(namespace).append("/").append(name).append(":"), tag);

        // Bridges the install task to the client: each callback becomes a reply on this request's
        // ctx, using the name and tag the task passes in.
        OperationCallback callback = new OperationCallback() {
            @Override
            public void onProgress(String n, String t, String stage, int progress) {
                sendOciProgress(n, t, stage, progress, null, ctx);
            }

            @Override
            public void onProgressWithPackage(String n, String t, String stage, int progress, String packageName) {
                sendOciProgress(n, t, stage, progress, packageName, ctx);
            }

            @Override
            public void onConfirmRequired(String n, String t, String packageName,
                                          int apkVersionCode, String apkVersionName,
                                          int installedVersionCode, String installedVersionName,
                                          String action) {
                sendOciConfirm(n, t, packageName, apkVersionCode, apkVersionName,
                        installedVersionCode, installedVersionName, action, ctx);
            }

            @Override
            public void onSuccess(String n, String t, String packageName) {
                sendOciResult(n, t, true, null, null, packageName, ctx);
            }

            @Override
            public void onError(String n, String t, String errorCode, String message) {
                sendOciResult(n, t, false, errorCode, message, null, ctx);
            }

            @Override
            public void onErrorWithPackage(String n, String t, String errorCode, String message, String packageName) {
                sendOciResult(n, t, false, errorCode, message, packageName, ctx);
            }
        };

        // 校验 namespace / name（最长 128）与 tag 的格式
        String startError = null;
        // Format checks run after the emptiness checks, so both strings are non-null here.
        // Namespace and name are capped at 128 characters and must match NAME_PATTERN, while tag
        // only has to match TAG_PATTERN.
        if (namespace.length() > 128 || !OciApkInstaller.NAME_PATTERN.matcher(namespace).matches()) {
            startError = "namespace 格式无效";
        } else if (name.length() > 128 || !OciApkInstaller.NAME_PATTERN.matcher(name).matches()) {
            startError = "name 格式无效";
        } else if (!OciApkInstaller.TAG_PATTERN.matcher(tag).matches()) {
            startError = "tag 格式无效";
        }
        if (startError != null) {
            callback.onError(name, tag, "INVALID_PARAM", startError);
            return;
        }

        String errorCode;
        String errorMessage;
        // Once close has set cancelled, new requests fail with SESSION_CLOSED. Otherwise
        // compareAndSet lets exactly one request flip installing from false to true, and a
        // concurrent second request gets BUSY.
        if (ociApkInstallService.cancelled.get()) {
            errorCode = "SESSION_CLOSED";
            errorMessage = "OCI 安装会话已关闭";
        } else if (ociApkInstallService.installing.compareAndSet(false, true)) {
            // workerThread is assigned before start so close can interrupt it; the task gets
            // namespace/name as the reference, plus the separate parts and the tag.
            String reference = namespace + "/" + name;
            (ociApkInstallService.workerThread = new Thread(
                    new OciInstallTask(ociApkInstallService, reference, tag, namespace, name, callback),
                    "valvivik-oci-install")).start();
            return;
        } else {
            Logger.warn("OciApkInstallService: 安装任务正在进行中，忽略重复请求");
            errorCode = "BUSY";
            errorMessage = "安装任务正在进行中";
        }
        // Errors from either branch go through the callback, so they produce the same
        // ociInstallApkResult reply as task failures.
        callback.onError(name, tag, errorCode, errorMessage);
    }

    /**
     * Sends no reply. A missing data object is dropped silently, and a confirmation with no
     * waiting task, or with a name and tag that differ from pendingName and pendingTag, is only
     * logged. A missing confirm flag counts as false.
     */
    private void handleOciInstallApkContinue(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) return;

        String name = data.optString("name", null);
        String tag = data.optString("tag", null);
        boolean confirm = data.optBoolean("confirm", false);

        String warning;
        if (ociApkInstallService.confirmLatch == null) {
            warning = "OciApkInstallService: 没有等待确认的安装任务";
        } else {
            if (ociApkInstallService.pendingName.equals(name) && ociApkInstallService.pendingTag.equals(tag)) {
                // The answer is stored before the latch is released so the waiting task can read
                // it once countDown lets it proceed.
                ociApkInstallService.confirmResult.set(confirm);
                ociApkInstallService.confirmLatch.countDown();
                return;
            }
            warning = "OciApkInstallService: 确认消息不匹配当前任务";
        }
        Logger.warn(warning);
    }

    private void sendOciConfirm(String ociName, String ociTag, String packageName,
                                int apkVersionCode, String apkVersionName,
                                int installedVersionCode, String installedVersionName,
                                String action, MessageContext ctx) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", "ociInstallApkConfirm");
            JSONObject data = new JSONObject();
            data.put("name", ociName);
            data.put("tag", ociTag);
            data.put("packageName", packageName);
            data.put("apkVersionCode", apkVersionCode);
            data.put("apkVersionName", apkVersionName);
            data.put("installedVersionCode", installedVersionCode);
            data.put("installedVersionName", installedVersionName);
            data.put("action", action);
            response.put("data", data);
            ctx.reply(response.toString());
        } catch (Exception e) {
            // A failing reply is logged and swallowed, so it does not throw back into the
            // callback's caller.
            GatewayUtils.logError(e, new StringBuilder(TAG + " 发送 OCI 安装确认请求失败: "));
        }
    }

    /**
     * Blanks a null name or tag because org.json drops keys put with null, which would leave them
     * out of the result.
     */
    private void sendOciError(String name, String tag, String errorCode, String message, MessageContext ctx) {
        sendOciResult(name != null ? name : "", tag != null ? tag : "", false, errorCode, message, null, ctx);
    }

    private void sendOciProgress(String name, String tag, String stage, int progress, String packageName, MessageContext ctx) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", "ociInstallApkProgress");
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("tag", tag);
            data.put("stage", stage);
            data.put("progress", progress);
            // packageName is included only once known; stage and progress pass through unchanged
            // from the task.
            if (packageName != null) {
                data.put("packageName", packageName);
            }
            response.put("data", data);
            ctx.reply(response.toString());
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder(TAG + " 发送 OCI 安装进度失败: "));
        }
    }

    private void sendOciResult(String name, String tag, boolean ok, String error, String message, String packageName, MessageContext ctx) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", "ociInstallApkResult");
            JSONObject data = new JSONObject();
            data.put("ok", ok);
            data.put("name", name);
            data.put("tag", tag);
            if (packageName != null) {
                data.put("packageName", packageName);
            }
            // error and message appear only on failure, so a success result carries just ok, name,
            // tag and optionally packageName.
            if (!ok) {
                data.put("error", error);
                data.put("message", message);
            }
            response.put("data", data);
            ctx.reply(response.toString());
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder(TAG + " 发送 OCI 安装结果失败: "));
        }
    }

    /**
     * Acts only on the first call, since compareAndSet on cancelled fails afterwards.
     * confirmResult is set to false before the latch opens so a pending confirmation resolves as
     * declined. The connection is taken out of connectionRef so it is disconnected once, and the
     * worker thread is interrupted. reason appears only in the log line.
     */
    public void close(String reason) {
        if (ociApkInstallService.cancelled.compareAndSet(false, true)) {
            ociApkInstallService.confirmResult.set(false);
            CountDownLatch latch = ociApkInstallService.confirmLatch;
            if (latch != null) {
                latch.countDown();
            }
            HttpURLConnection conn = ociApkInstallService.connectionRef.getAndSet(null);
            if (conn != null) {
                conn.disconnect();
            }
            Thread worker = ociApkInstallService.workerThread;
            if (worker != null) {
                worker.interrupt();
            }
            Logger.info("OciApkInstallService: OCI 会话关闭，已请求取消任务: " + reason);
        }
    }
}
