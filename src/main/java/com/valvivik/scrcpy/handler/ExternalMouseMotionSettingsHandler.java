/*
 * Answers query, reset and set requests for external mouse motion settings. handle checks the
 * client type, requestId format and protocol version 1 first. Queries reply from the coordinator's
 * current settings. Reset and set must pass a per-connection rate limit and go to
 * coordinator.releaseProfileSession with a callback. That callback replies and, when the settings
 * changed, also pushes an "externalMouseMotionSettingsChanged" event.
 */
package com.valvivik.scrcpy.handler;

import android.os.SystemClock;

import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator.InterceptException;
import com.valvivik.scrcpy.bluetoothmouse.InterceptCallback;
import com.valvivik.scrcpy.bluetoothmouse.MotionSpeedOperation;
import com.valvivik.scrcpy.bluetoothmouse.MouseMotionSettings;
import com.valvivik.scrcpy.bluetoothmouse.ResetSpeedOperation;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/** 处理外接鼠标运动设置的查询、设置与重置请求，仅允许 APP 与 GATEWAY 客户端访问。 */
public final class ExternalMouseMotionSettingsHandler implements MessageHandler {
    // 每个连接在 10s 窗口内最多允许 10 次修改。
    private static final long RATE_WINDOW_MS = 10_000L;
    private static final int RATE_MAX_MUTATIONS = 10;
    /**
     * Allows 1 to 128 characters drawn from letters, digits, '.', '_', ':' and '-'.
     */
    private static final Pattern REQUEST_ID =
            Pattern.compile("[A-Za-z0-9._:-]{1,128}");

    private final ClientManager clientManager;
    private final BluetoothMouseInterceptCoordinator coordinator;
    /**
     * Timestamps of accepted mutations per socket. Weak keys let entries for dropped sockets be
     * collected, and all access is synchronized on the map.
     */
    private final Map<WebSocket, ArrayDeque<Long>> mutationWindows = new WeakHashMap<>();

    public ExternalMouseMotionSettingsHandler(
            BluetoothMouseInterceptCoordinator coordinator,
            ClientManager clientManager) {
        this.coordinator = coordinator;
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        if (!authorized((WebSocket) ctx.owner)) {
            ctx.replyError("FORBIDDEN", "当前客户端无权访问外接鼠标运动设置");
            return;
        }
        JSONObject request = ctx.request;
        String requestId = request.optString("requestId", "");
        if (!REQUEST_ID.matcher(requestId).matches()) {
            ctx.replyError("INVALID_ARGUMENT", "requestId 无效");
            return;
        }
        Object version = request.opt("protocolVersion");
        // protocolVersion must be a JSON number equal to 1; the string "1" or the value 1.5 is
        // refused.
        if (!isInteger(version) || ((Number) version).intValue() != 1) {
            ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的运动设置协议版本");
            return;
        }
        String type = ctx.type;
        // Queries skip the supported check and the rate limit, so they still answer when the
        // service lacks speed support.
        if ("externalMouseMotionSettingsQuery".equals(type)) {
            replySnapshot(ctx, (MouseMotionSettings) coordinator.mouseConfig.current);
            return;
        }
        if (!coordinator.state.supported) {
            ctx.replyError("NOT_SUPPORTED", "当前电视服务不支持外接鼠标速度设置");
            return;
        }
        Object revisionValue = request.opt("expectedRevision");
        if (!isInteger(revisionValue)) {
            ctx.replyError("INVALID_ARGUMENT", "expectedRevision 必须为正整数");
            return;
        }
        long expectedRevision = request.optLong("expectedRevision");
        // Completes the reply asynchronously from the coordinator, using the captured ctx.
        InterceptCallback callback = new InterceptCallback() {
            @Override
            public void onSuccess(MouseMotionSettings settings, boolean changed) {
                replyAndBroadcast(ctx, settings, changed);
            }

            @Override
            public void onError(InterceptException exception) {
                ctx.replyError(exception.code, exception.getMessage());
            }
        };
        // Reset needs no field or value, only the revision.
        if ("externalMouseMotionSettingsReset".equals(type)) {
            if (!acceptMutation((WebSocket) ctx.owner)) {
                ctx.replyError("RATE_LIMITED", "设置过于频繁，请稍后重试");
                return;
            }
            coordinator.releaseProfileSession(
                    new ResetSpeedOperation(coordinator, expectedRevision), callback);
            return;
        }
        if (!"externalMouseMotionSettingsSet".equals(type)) {
            ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的运动设置操作");
            return;
        }
        String field = request.optString("field", "");
        if (!"cursorSpeedMultiplier".equals(field)
                && !"touchSpeedMultiplier".equals(field)) {
            ctx.replyError("INVALID_FIELD", "不支持的运动设置字段");
            return;
        }
        Object value = request.opt("value");
        // A numeric string such as "1.5" is refused; only JSON numbers pass.
        if (!(value instanceof Number)) {
            ctx.replyError("INVALID_MULTIPLIER", "value 必须为有限数字");
            return;
        }
        double multiplier = ((Number) value).doubleValue();
        // Bounds are inclusive: 3.0 passes and 3.01 fails. The rate limit is checked only
        // afterwards, so invalid requests use no slot.
        if (Double.isNaN(multiplier) || Double.isInfinite(multiplier)
                || multiplier < 0.1d || multiplier > 3.0d) {
            ctx.replyError("INVALID_MULTIPLIER", "倍率必须位于 0.1..3.0");
            return;
        }
        if (!acceptMutation((WebSocket) ctx.owner)) {
            ctx.replyError("RATE_LIMITED", "设置过于频繁，请稍后重试");
            return;
        }
        coordinator.releaseProfileSession(
                new MotionSpeedOperation(coordinator, expectedRevision, field, multiplier), callback);
    }

    /**
     * Sliding window on uptime. Timestamps at least 10 s old are dropped, and the request is
     * refused while 10 remain. Example: after ten changes at 0..900 ms, one at 5000 ms is refused,
     * and one at 10000 ms is accepted once the 0 ms entry expires. Refused attempts are not
     * recorded.
     */
    private boolean acceptMutation(WebSocket webSocket) {
        if (webSocket == null) {
            return true;
        }
        long now = SystemClock.uptimeMillis();
        synchronized (mutationWindows) {
            ArrayDeque<Long> window = mutationWindows.get(webSocket);
            if (window == null) {
                window = new ArrayDeque<>();
                mutationWindows.put(webSocket, window);
            }
            while (!window.isEmpty() && now - window.peekFirst() >= RATE_WINDOW_MS) {
                window.removeFirst();
            }
            if (window.size() >= RATE_MAX_MUTATIONS) {
                return false;
            }
            window.addLast(now);
            return true;
        }
    }

    /**
     * Only sockets that ClientManager reports as APP or GATEWAY clients are allowed; a null owner
     * is refused.
     */
    private boolean authorized(WebSocket webSocket) {
        if (webSocket == null) {
            return false;
        }
        ClientType type = clientManager.getClientMode(webSocket);
        return type == ClientType.APP || type == ClientType.GATEWAY;
    }

    private void replySnapshot(MessageContext ctx, MouseMotionSettings settings) {
        try {
            ctx.replySuccess(settings.toJson(coordinator.sessionId, coordinator.state.supported));
        } catch (Exception error) {
            ctx.replyError("INTERNAL_ERROR", "运动设置状态序列化失败");
        }
    }

    private void replyAndBroadcast(
            MessageContext ctx,
            MouseMotionSettings settings,
            boolean changed) {
        try {
            JSONObject snapshot = settings.toJson(
                    coordinator.sessionId, coordinator.state.supported);
            ctx.replySuccess(snapshot);
            if (changed) {
                // Reparsing makes a separate copy, so adding "type" leaves the snapshot handed to
                // replySuccess unchanged.
                JSONObject event = new JSONObject(snapshot.toString());
                event.put("type", "externalMouseMotionSettingsChanged");
                ctx.connection.sendTextAsync(event.toString());
            }
        } catch (Exception error) {
            ctx.replyError("INTERNAL_ERROR", "运动设置状态序列化失败");
        }
    }

    // 仅接受正整数值
    private static boolean isInteger(Object value) {
        // A whole-valued double such as 2.0 passes, while 2.5 and 0 fail.
        if (!(value instanceof Number)) {
            return false;
        }
        Number number = (Number) value;
        return number.doubleValue() == number.longValue() && number.longValue() > 0L;
    }
}
