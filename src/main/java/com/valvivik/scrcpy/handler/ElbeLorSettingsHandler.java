/*
 * Serves query, set and reset requests for the TV cursor halo scale from APP or GATEWAY clients. A
 * mutation is persisted through ElbeLorUpdater, then applied to CursorManager on the main-thread
 * Handler. Every request needs a well-formed requestId and protocolVersion 1. A mutation also
 * needs a positive integer expectedRevision, must pass a per-socket limit of 10 per 10-second
 * window, and must claim the single mutationInFlight flag. The flag stays set from persistence
 * until the posted main-thread task ends, so only one mutation runs at a time across all sockets.
 * Every exit after the claim clears the flag. Success replies carry the settings snapshot, and
 * changed values are also pushed as elbeLorSettingsChanged.
 */
package com.valvivik.scrcpy.handler;

import android.os.Handler;
import android.os.SystemClock;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.elbelor.ElbeLorSettingsManager;
import com.valvivik.scrcpy.util.Logger;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import elbelor.ElbeLorResult;
import elbelor.ElbeLorSettings;
import elbelor.ElbeLorUpdater;
import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * 处理客户端对电视全局鼠标光标外观的查询与设置。
 */
public final class ElbeLorSettingsHandler implements MessageHandler {
    private static final String TAG = "ElbeLorHandler";
    /**
     * Allows 1 to 128 characters from letters, digits, '.', '_', ':' and '-'. The empty default
     * fails, so even queries must carry an id.
     */
    private static final Pattern REQUEST_ID =
        Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    /**
     * Together with RATE_MAX_MUTATIONS this allows at most 10 accepted mutations per socket in any
     * 10,000 ms span.
     */
    private static final long RATE_WINDOW_MS = 10_000L;
    private static final int RATE_MAX_MUTATIONS = 10;

    private final ElbeLorUpdater manager;
    private final ClientManager clientManager;
    /**
     * One flag for the whole handler, not one per socket.
     */
    private final AtomicBoolean mutationInFlight = new AtomicBoolean(false);
    /**
     * Weak keys let entries for sockets that are no longer referenced be dropped. All access
     * synchronizes on the map itself.
     */
    private final Map<WebSocket, ArrayDeque<Long>> mutationWindows = new WeakHashMap<>();
    private final Handler mainHandler;
    private final String serverInstanceId;

    /**
     * 创建光标外观消息处理器。
     *
     * @param manager 电视端持久化设置管理器。
     * @param clientManager 客户端身份管理器。
     * @param mainHandler 运行态应用线程。
     * @param serverInstanceId 当前服务实例标识。
     */
    public ElbeLorSettingsHandler(
        ElbeLorUpdater manager,
        ClientManager clientManager,
        Handler mainHandler,
        String serverInstanceId
    ) {
        this.manager = manager;
        this.clientManager = clientManager;
        this.mainHandler = mainHandler;
        this.serverInstanceId = serverInstanceId;
    }

    @Override
    public void handle(MessageContext ctx) {
        if (!authorized((WebSocket) ctx.owner)) {
            ctx.replyError("FORBIDDEN", "当前客户端无权访问光标外观设置");
            return;
        }
        JSONObject payload = ctx.request;
        String requestId = payload.optString("requestId", "");
        if (!REQUEST_ID.matcher(requestId).matches()) {
            ctx.replyError("INVALID_ARGUMENT", "requestId 无效");
            return;
        }
        Object protocolVersion = payload.opt("protocolVersion");
        // The version must be an integral positive Number equal to 1. For example, 1 and 1.0 pass,
        // while "1", 1.5 and 2 fail.
        if (!isPositiveInteger(protocolVersion)
            || ((Number) protocolVersion).intValue() != 1) {
            ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的光标外观设置协议版本");
            return;
        }
        String type = ctx.type;
        // Queries skip the revision check, the rate limit and the in-flight flag, and read
        // currentSettings without locking the manager.
        if ("elbeLorSettingsQuery".equals(type)) {
            replySnapshot(ctx, manager.currentSettings);
            return;
        }
        Object expectedRevisionValue = payload.opt("expectedRevision");
        // Checked before the rate limit, so malformed requests do not use up a window slot.
        if (!isPositiveInteger(expectedRevisionValue)) {
            ctx.replyError("INVALID_ARGUMENT", "expectedRevision 必须为正整数");
            return;
        }
        // Rate limiting runs before the in-flight claim, so a request later refused as BUSY still
        // counts toward the window.
        if (!acceptMutation((WebSocket) ctx.owner)) {
            ctx.replyError("RATE_LIMITED", "设置过于频繁，请稍后重试");
            return;
        }
        // A concurrent mutation is refused at once rather than waiting for the current one.
        if (!mutationInFlight.compareAndSet(false, true)) {
            ctx.replyError("BUSY", "已有光标外观设置正在保存");
            return;
        }
        try {
            // Already validated as integral, so for example 3.0 becomes 3.
            long expectedRevision = payload.optLong("expectedRevision");
            ElbeLorResult result;
            if ("elbeLorSettingsReset".equals(type)) {
                // Locking the manager serializes this update with the set path in handleSet.
                synchronized (manager) {
                    // 重置为默认倍率
                    result = manager.updateScale(
                        expectedRevision,
                        1.0
                    );
                }
            } else if ("elbeLorSettingsSet".equals(type)) {
                result = handleSet(payload, expectedRevision);
            } else {
                // An unknown type releases the flag here because applyOnMainThread will not run.
                // Its rate slot is already spent.
                mutationInFlight.set(false);
                ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的光标外观设置操作");
                return;
            }
            // Ownership of the flag passes to applyOnMainThread, which clears it when the posted
            // task ends or when posting fails.
            applyOnMainThread(ctx, result);
        } catch (ElbeLorSettingsManager.SettingsException e) {
            mutationInFlight.set(false);
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Throwable e) {
            // Any other failure, including an exception thrown while posting, releases the flag
            // and is reported as PERSISTENCE_FAILED.
            mutationInFlight.set(false);
            Logger.error("ElbeLorHandler 设置写入异常", e);
            ctx.replyError("PERSISTENCE_FAILED", "电视端光标大小保存失败");
        }
    }

    /**
     * Accepts only the cursorHaloScale field with a numeric value, then persists it against
     * expectedRevision under the manager lock. The number is converted to double and passed
     * through ElbeLorSettings.normalizeScale. Any IllegalArgumentException from that call becomes
     * INVALID_SCALE, keeping its message. A JSON string such as "1.5" or a boolean fails the
     * Number check.
     */
    private ElbeLorResult handleSet(
        JSONObject payload,
        long expectedRevision
    ) throws ElbeLorSettingsManager.SettingsException {
        String field = payload.optString("field", "");
        if (!"cursorHaloScale".equals(field)) {
            throw new ElbeLorSettingsManager.SettingsException(
                "INVALID_FIELD",
                "不支持的光标外观设置字段"
            );
        }
        Object value = payload.opt("value");
        if (!(value instanceof Number)) {
            throw new ElbeLorSettingsManager.SettingsException(
                "INVALID_SCALE",
                "value 必须为有限数字"
            );
        }
        double requestedScale = ((Number) value).doubleValue();
        synchronized (manager) {
            if (!"cursorHaloScale".equals(field)) {
                throw new ElbeLorSettingsManager.SettingsException(
                    "INVALID_FIELD",
                    "不支持的光标外观设置字段"
                );
            }
            final double normalizedScale;
            try {
                normalizedScale = ElbeLorSettings.normalizeScale(requestedScale);
            } catch (IllegalArgumentException e) {
                throw new ElbeLorSettingsManager.SettingsException(
                    "INVALID_SCALE",
                    e.getMessage()
                );
            }
            return manager.updateScale(expectedRevision, normalizedScale);
        }
    }

    private void applyOnMainThread(
        MessageContext ctx,
        ElbeLorResult result
    ) {
        // Android's Handler.post returns false when the message cannot be queued, for example when
        // the looper is exiting.
        boolean submitted = mainHandler.post(() -> {
            try {
                CursorManager cursor = CursorManager.getInstance();
                cursor.setCursorHaloScale((float) result.settings.cursorHaloScale);
                // Reads the value back and allows 0.001 of difference because the scale was
                // narrowed to float. For example, 1.1 comes back about 2.4e-8 off and passes.
                if (Math.abs(
                    cursor.getCursorHaloScale() - result.settings.cursorHaloScale
                ) > 0.001d) {
                    throw new IllegalStateException("CursorManager 未接受目标倍率");
                }
                replyAndBroadcast(ctx, result.settings, result.changed);
            } catch (Throwable e) {
                Logger.error(
                    "ElbeLorHandler 运行态应用失败 revision="
                        + result.settings.revision
                        + " cursorHaloScale="
                        + result.settings.cursorHaloScale,
                    e
                );
                // The setting is persisted at this point, but the live cursor was not updated, so
                // the client gets an error.
                ctx.replyError("RUNTIME_APPLY_FAILED", "设置已保存，但当前电视光标应用失败");
            } finally {
                // Clearing only after the runtime apply finishes keeps the next mutation from
                // starting while this one is mid-apply.
                mutationInFlight.set(false);
            }
        });
        if (!submitted) {
            // The posted task will never run, so the flag must be cleared here or every later
            // mutation would get BUSY.
            mutationInFlight.set(false);
            ctx.replyError("RUNTIME_APPLY_FAILED", "设置已保存，但主线程不可用");
        }
    }

    /**
     * Replies with the snapshot, and when the value changed also sends a copy with type
     * elbeLorSettingsChanged through ctx.connection.
     */
    private void replyAndBroadcast(
        MessageContext ctx,
        ElbeLorSettings settings,
        boolean changed
    )
        throws JSONException {
        JSONObject snapshot = settings.toJson(serverInstanceId);
        ctx.replySuccess(snapshot);
        if (!changed) return;
        // Copies via a string round trip, so adding the type key leaves the snapshot object passed
        // to replySuccess untouched.
        JSONObject broadcast = new JSONObject(snapshot.toString());
        broadcast.put(
            "type",
            "elbeLorSettingsChanged"
        );
        ctx.connection.sendTextAsync(broadcast.toString());
    }

    private void replySnapshot(
        MessageContext ctx,
        ElbeLorSettings settings
    ) {
        try {
            ctx.replySuccess(settings.toJson(serverInstanceId));
        } catch (Exception e) {
            // Serialization failures on the query path become INTERNAL_ERROR instead of reaching
            // the dispatcher.
            ctx.replyError("INTERNAL_ERROR", "光标外观设置序列化失败");
        }
    }

    /**
     * A sliding-window limiter. It drops timestamps at least 10,000 ms old, refuses the call when
     * 10 remain, and otherwise records now. Refused calls are not recorded, and a null owner is
     * never limited. For example, with accepted calls at t=0 through t=9000, a call at t=9500 is
     * refused; at t=10000 the t=0 entry expires and the call is accepted.
     */
    private boolean acceptMutation(WebSocket owner) {
        if (owner == null) return true;
        // Uptime is monotonic, so wall-clock changes cannot reopen or stretch the window.
        long now = SystemClock.uptimeMillis();
        synchronized (mutationWindows) {
            ArrayDeque<Long> window = mutationWindows.get(owner);
            if (window == null) {
                window = new ArrayDeque<>();
                mutationWindows.put(owner, window);
            }
            while (!window.isEmpty()
                && now - window.peekFirst() >= RATE_WINDOW_MS) {
                window.removeFirst();
            }
            if (window.size() >= RATE_MAX_MUTATIONS) return false;
            window.addLast(now);
            return true;
        }
    }

    /**
     * Only APP and GATEWAY sockets are accepted; CURSOR and every other mode are refused, as is a
     * null owner.
     */
    private boolean authorized(WebSocket owner) {
        if (owner == null) return false;
        ClientType clientType = clientManager.getClientMode(owner);
        return clientType == ClientType.APP || clientType == ClientType.GATEWAY;
    }

    /**
     * True for any Number that is whole and greater than zero. For example, 2 and 2.0 pass, while
     * 2.5, 0 and -3 fail.
     */
    private static boolean isPositiveInteger(Object value) {
        if (!(value instanceof Number)) return false;
        Number number = (Number) value;
        return number.doubleValue() == number.longValue()
            && number.longValue() > 0L;
    }
}
