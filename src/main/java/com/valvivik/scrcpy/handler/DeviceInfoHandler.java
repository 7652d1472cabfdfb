/*
 * Answers device queries routed by message type: screen geometry, collected device info modules,
 * the API level and the device ID. Every branch catches its exceptions and sends an error reply
 * with the exception's message. deviceInfo builds its own response envelope and sends it with
 * reply, while the other branches send their object through replySuccess. After each successful
 * deviceId reply the optional callback given at construction runs.
 */
package com.valvivik.scrcpy.handler;

import android.os.Build;
import android.os.SystemClock;

import com.valvivik.scrcpy.device.DeviceInfoCollector;
import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import org.json.JSONObject;

import app.util.GatewayUtils;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

public class DeviceInfoHandler implements MessageHandler {
    private static final String TAG = "DeviceInfoHandler";
    /**
     * May be null when the no-argument constructor is used. It runs after every successful
     * deviceId reply; nothing here limits it to the first one.
     */
    private final Runnable deviceIdReadyCallback;

    public DeviceInfoHandler() {
        this(null);
    }

    public DeviceInfoHandler(Runnable deviceIdReadyCallback) {
        this.deviceIdReadyCallback = deviceIdReadyCallback;
    }

    @Override
    public void handle(MessageContext context) {
        // Unmatched types fall through silently and get no reply at all.
        switch (context.type) {
            case "screenInfo":
                handleScreenInfo(context);
                break;
            case "deviceInfo":
                handleDeviceInfo(context.request, context);
                break;
            case "apiLevel":
                handleApiLevel(context);
                break;
            case "deviceId":
                handleDeviceId(context);
                break;
        }
    }

    private void handleDeviceInfo(JSONObject request, MessageContext context) {
        try {
            // Passing a null fallback makes a missing key and an empty string take the same error
            // path, and the collector is never called in that case.
            String module = request.optString("module", null);
            if (module == null || module.isEmpty()) {
                context.replyError(null, "module 参数缺失");
                return;
            }
            boolean forceRefresh = request.optBoolean("forceRefresh", false);
            Logger.debug(TAG + " 处理 deviceInfo module=" + module
                    + ", forceRefresh=" + forceRefresh);

            JSONObject data = DeviceInfoCollector.getInstance().collect(module, forceRefresh);
            // Built by hand so the reply carries ok, type and module next to the data, instead of
            // going through replySuccess.
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("type", "deviceInfo");
            response.put("module", module);
            response.put("data", data);
            context.reply(response.toString());

            Logger.debug(TAG + " deviceInfo 响应已发送 module=" + module);
        } catch (Exception e) {
            Logger.error(TAG + " handleDeviceInfo 失败: " + e.getMessage());
            context.replyError(null, e.getMessage());
        }
    }

    private void handleApiLevel(MessageContext context) {
        try {
            JSONObject response = new JSONObject();
            response.put("apiLevel", Build.VERSION.SDK_INT);
            context.replySuccess(response);
        } catch (Exception e) {
            context.replyError(null, e.getMessage());
        }
    }

    private void handleDeviceId(MessageContext context) {
        // elapsedRealtime is monotonic, so the logged duration cannot be skewed by wall-clock
        // changes.
        long startedAt = SystemClock.elapsedRealtime();
        try {
            JSONObject response = new JSONObject();
            response.put("deviceId", DeviceInfoProvider.getInstance().getDeviceId());
            context.replySuccess(response);
            Logger.info("[ProtocolPerf] REQUEST_MS=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " type=deviceId status=success");
            // Runs only after the reply has been sent, so the callback cannot delay or block the
            // response.
            notifyDeviceIdReady();
        } catch (Exception e) {
            context.replyError(null, e.getMessage());
            Logger.error("[ProtocolPerf] REQUEST_MS=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " type=deviceId status=failed", e);
        }
    }

    private void handleScreenInfo(MessageContext context) {
        try {
            DisplayManager dm = DisplayManager.getInstance();
            // Both lookups can return null, and each gets its own error message instead of causing
            // a NullPointerException.
            if (dm == null) {
                context.replyError(null, "DisplayManager not available");
                return;
            }
            ScreenInfo info = dm.getScreenInfo();
            if (info == null) {
                context.replyError(null, "Failed to get screen info");
                return;
            }

            JSONObject response = new JSONObject();
            response.put("width", info.width);
            response.put("height", info.height);
            response.put("landscape", info.landscape);
            response.put("displayId", info.displayId);
            response.put("layerStack", info.layerStack);
            response.put("rotation", info.rotation);
            response.put("displayType", info.displayType);
            response.put("displayName", info.displayName);
            context.replySuccess(response);
        } catch (Exception e) {
            context.replyError(null, e.getMessage());
        }
    }

    private void notifyDeviceIdReady() {
        if (deviceIdReadyCallback == null) return;
        // Exceptions from the callback are swallowed here. Otherwise they would reach
        // handleDeviceId's catch and send an error reply after a success reply has already gone
        // out.
        try {
            deviceIdReadyCallback.run();
        } catch (Throwable t) {
            GatewayUtils.logWarn(t, new StringBuilder(TAG + " 通知首次身份响应失败: "));
        }
    }
}
