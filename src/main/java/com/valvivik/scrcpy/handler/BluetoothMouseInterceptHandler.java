/*
 * Answers external-mouse intercept queries directly and queues enable or disable requests as tasks
 * on the coordinator's scheduler, replying later from a listener. It checks the client role, the
 * requestId length and protocolVersion, then requires a boolean enabled and a 200 ms
 * per-connection gap before anything is scheduled.
 */
package com.valvivik.scrcpy.handler;

import android.os.SystemClock;

import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator.InterceptException;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptTask;
import com.valvivik.scrcpy.bluetoothmouse.InterceptResultListener;
import com.valvivik.scrcpy.bluetoothmouse.MouseStateSnapshot;

import java.util.Map;
import java.util.WeakHashMap;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * Handles intercept query and switch messages; switching runs on the coordinator's executor.
 */
public final class BluetoothMouseInterceptHandler implements MessageHandler {

    private static final long MIN_SET_INTERVAL_MS = 200L;

    private final BluetoothMouseInterceptCoordinator coordinator;
    private final ClientManager clientManager;
    private final Map<WebSocket, Long> lastSetTimes = new WeakHashMap<>();

    public BluetoothMouseInterceptHandler(BluetoothMouseInterceptCoordinator coordinator,
                                          ClientManager clientManager) {
        this.coordinator = coordinator;
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        // Here the owner goes to getClientMode without a null check.
        ClientType sender = clientManager.getClientMode((WebSocket) ctx.owner);
        if (sender != ClientType.APP && sender != ClientType.GATEWAY) {
            ctx.replyError("FORBIDDEN", "当前客户端无权修改外接鼠标拦截设置");
            return;
        }
        JSONObject request = ctx.request;
        String requestId = request.optString("requestId", "");
        // Only the length is checked here, so any characters are allowed.
        if (requestId.isEmpty() || requestId.length() > 128) {
            ctx.replyError("INVALID_ARGUMENT", "requestId 无效");
            return;
        }
        // A missing or non-numeric protocolVersion defaults to 1 and passes.
        int protocolVersion = request.optInt("protocolVersion", 1);
        if (protocolVersion != 1) {
            ctx.replyError("PROTOCOL_UNSUPPORTED",
                    "不支持的协议版本: " + protocolVersion);
            return;
        }
        // Every type other than the query is treated as a switch request.
        if ("bluetoothMouseInterceptQuery".equals(ctx.type)) {
            replyState(ctx, coordinator.state);
            return;
        }
        // Only a real JSON boolean passes, so the string "true" is rejected.
        if (!request.has("enabled") || !(request.opt("enabled") instanceof Boolean)) {
            ctx.replyError("INVALID_ARGUMENT", "enabled 必须为布尔值");
            return;
        }
        // The rate check runs after validation, so invalid requests do not use up the slot.
        if (!acceptSet((WebSocket) ctx.owner)) {
            ctx.replyError("INVALID_ARGUMENT", "切换过于频繁，请稍后重试");
            return;
        }
        boolean enabled = request.optBoolean("enabled");
        // The callbacks reply after handle has returned, on whichever thread the task calls them.
        InterceptResultListener listener = new InterceptResultListener() {
            @Override
            public void onSuccess(MouseStateSnapshot state) {
                replyState(ctx, state);
            }

            @Override
            public void onError(BluetoothMouseInterceptCoordinator.InterceptException error) {
                ctx.replyError(error.code, error.getMessage());
            }
        };
        // Execution order and threading depend on the coordinator's scheduler.
        coordinator.scheduler.execute(new BluetoothMouseInterceptTask(coordinator, listener, enabled, 0));
    }

    private boolean acceptSet(WebSocket owner) {
        if (owner == null) {
            return true;
        }
        long now = SystemClock.uptimeMillis();
        synchronized (lastSetTimes) {
            Long last = lastSetTimes.get(owner);
            if (last != null && now - last < MIN_SET_INTERVAL_MS) {
                return false;
            }
            lastSetTimes.put(owner, now);
            return true;
        }
    }

    /**
     * A snapshot that fails to serialize is answered with INTERNAL_ERROR, so every request still
     * gets a reply.
     */
    private static void replyState(MessageContext ctx, MouseStateSnapshot state) {
        try {
            ctx.replySuccess(state.toJson());
        } catch (Exception e) {
            ctx.replyError("INTERNAL_ERROR", "状态序列化失败");
        }
    }
}
