/*
 * Serves websocket requests that read or change mouse button mappings and that start or cancel a
 * button detection session. handle() checks the client role, the requestId format and
 * protocolVersion 1, then dispatches on the message type, and it turns coded exceptions into error
 * replies. Set and reset take the mapping manager's lock, check the client's expected revision,
 * build a new override map and commit only when something changed. They then reply with the
 * snapshot and send a change event when the result's flag is set. Detection keeps one active
 * session in the shared detector, guarded by its lock, and two weak maps hold per-connection rate
 * stamps.
 */
package com.valvivik.scrcpy.handler;

import android.os.SystemClock;

import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator.InterceptException;
import com.valvivik.scrcpy.bluetoothmouse.ButtonMappingConfig;
import com.valvivik.scrcpy.bluetoothmouse.DetectionSink;
import com.valvivik.scrcpy.bluetoothmouse.MappingResult;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonAction;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonCodes;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonDetector;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonDetector.DetectionException;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonMappingManager;
import com.valvivik.scrcpy.bluetoothmouse.MouseButtonMappingManager.MappingException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.ClientChannel;
import app.dispatch.ClientManager;
import app.dispatch.ClientType;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import util.Triple;

/** Handles mouse button mapping queries, mutations and the detection lifecycle. */
public final class BluetoothMouseButtonMappingHandler implements MessageHandler {

    /**
     * Minimum gap between two detection starts from the same connection, tracked in
     * lastDetections.
     */
    private static final long MIN_DETECT_INTERVAL_MS = 500L;

    /**
     * Set and reset share this gap and the lastMutations map, so a reset 100 ms after a set from
     * the same socket is refused.
     */
    private static final long MIN_MUTATION_INTERVAL_MS = 200L;

    /**
     * Requires 1 to 128 characters from letters, digits, dot, underscore, colon and hyphen, so an
     * empty requestId fails.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9._:-]{1,128}");

    private final BluetoothMouseInterceptCoordinator coordinator;
    private final ClientManager clientManager;
    /**
     * Weak keys let a socket's stamp disappear once nothing else references the socket.
     */
    private final Map<WebSocket, Long> lastMutations = new WeakHashMap<>();
    private final Map<WebSocket, Long> lastDetections = new WeakHashMap<>();

    public BluetoothMouseButtonMappingHandler(BluetoothMouseInterceptCoordinator coordinator,
                                              ClientManager clientManager) {
        this.coordinator = coordinator;
        this.clientManager = clientManager;
    }

    @Override
    public void handle(MessageContext ctx) {
        // Authorization runs before any field check, so an unauthorized client gets FORBIDDEN even
        // for a malformed request.
        if (!authorized((WebSocket) ctx.owner)) {
            ctx.replyError("FORBIDDEN", "当前客户端无权访问鼠标按钮映射");
            return;
        }
        JSONObject request = ctx.request;
        String requestId = request.optString("requestId", "");
        if (!REQUEST_ID.matcher(requestId).matches()) {
            ctx.replyError("INVALID_ARGUMENT", "requestId 无效");
            return;
        }
        // The isInteger guard rejects values such as the string "1" or 1.5, which optInt alone
        // would coerce to 1.
        if (!isInteger(request.opt("protocolVersion")) || request.optInt("protocolVersion") != 1) {
            ctx.replyError("PROTOCOL_UNSUPPORTED", "不支持的协议版本");
            return;
        }
        try {
            switch (ctx.type) {
                case "bluetoothMouseButtonMappingQuery":
                    // A query changes nothing, so it skips both the rate limit and the revision
                    // check.
                    replySnapshot(ctx, (ButtonMappingConfig) coordinator.inputSource.current);
                    return;
                case "bluetoothMouseButtonMappingSet":
                    handleSet(ctx);
                    return;
                case "bluetoothMouseButtonMappingReset":
                    handleReset(ctx);
                    return;
                case "bluetoothMouseButtonDetectStart":
                    handleDetectStart(ctx);
                    return;
                case "bluetoothMouseButtonDetectCancel":
                    handleDetectCancel(ctx);
                    return;
                default:
                    ctx.replyError("BUTTON_MAPPING_UNSUPPORTED",
                            "不支持的按钮映射操作");
            }
        } catch (MouseButtonMappingManager.MappingException e) {
            // Coded exceptions keep their own code and message; anything else, including
            // JSONException, becomes a generic INTERNAL_ERROR.
            ctx.replyError(e.code, e.getMessage());
        } catch (MouseButtonDetector.DetectionException e) {
            ctx.replyError(e.code, e.getMessage());
        } catch (BluetoothMouseInterceptCoordinator.InterceptException e) {
            ctx.replyError(e.code, e.getMessage());
        } catch (Exception e) {
            ctx.replyError("INTERNAL_ERROR", "鼠标按钮映射处理失败");
        }
    }

    private void handleSet(MessageContext ctx) throws MouseButtonMappingManager.MappingException,
            JSONException {
        // The rate check runs before validation, so a malformed set still uses up the connection's
        // 200 ms slot.
        if (!accept((WebSocket) ctx.owner, lastMutations, MIN_MUTATION_INTERVAL_MS)) {
            ctx.replyError("INVALID_ARGUMENT", "设置过于频繁，请稍后重试");
            return;
        }
        JSONObject request = ctx.request;
        // Both fields must be JSON numbers with no fractional part.
        if (!isInteger(request.opt("expectedRevision")) || !isInteger(request.opt("linuxCode"))) {
            ctx.replyError("INVALID_ARGUMENT",
                    "revision/code 必须为整数");
            return;
        }
        String action = request.optString("action", "");
        long expectedRevision = request.optLong("expectedRevision");
        int linuxCode = request.optInt("linuxCode");
        MouseButtonMappingManager manager = coordinator.inputSource;
        MappingResult result;
        // Holding the manager lock makes the revision check, the copy and the commit one step
        // against other set or reset calls that lock the same manager.
        synchronized (manager) {
            ButtonMappingConfig config = (ButtonMappingConfig) manager.current;
            MouseButtonMappingManager.checkRevision(expectedRevision, config);
            if (!MouseButtonCodes.CONFIGURABLE.containsKey(linuxCode)) {
                throw new MouseButtonMappingManager.MappingException("INVALID_ARGUMENT",
                        "linuxCode 不可配置");
            }
            // A copy is edited so config.overrides stays untouched; commit receives the new map
            // and the changed code.
            LinkedHashMap<Integer, MouseButtonAction> mappings = new LinkedHashMap<>(config.overrides);
            if ("DEFAULT".equals(action)) {
                // Dropping the override brings back the default action.
                if (mappings.remove(linuxCode) == null) {
                    result = new MappingResult(config, false);
                } else {
                    result = manager.commit(config, mappings, linuxCode);
                }
            } else {
                MouseButtonAction buttonAction = null;
                if (action != null) {
                    try {
                        // valueOf matches constant names exactly, so an unknown or differently
                        // cased name throws and leaves buttonAction null.
                        buttonAction = MouseButtonAction.valueOf(action);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (buttonAction == null) {
                    throw new MouseButtonMappingManager.MappingException("INVALID_ARGUMENT",
                            "action 无效");
                }
                // put returns the previous value, and enum constants are singletons, so re-setting
                // a code to the action it already has skips the commit.
                if (mappings.put(linuxCode, buttonAction) == buttonAction) {
                    result = new MappingResult(config, false);
                } else {
                    result = manager.commit(config, mappings, linuxCode);
                }
            }
        }
        replyAndBroadcast(ctx, result);
    }

    private void handleReset(MessageContext ctx) throws MouseButtonMappingManager.MappingException,
            JSONException {
        if (!accept((WebSocket) ctx.owner, lastMutations, MIN_MUTATION_INTERVAL_MS)) {
            ctx.replyError("INVALID_ARGUMENT", "设置过于频繁，请稍后重试");
            return;
        }
        JSONObject request = ctx.request;
        if (!isInteger(request.opt("expectedRevision"))) {
            ctx.replyError("INVALID_ARGUMENT", "expectedRevision 必须为整数");
            return;
        }
        long expectedRevision = request.optLong("expectedRevision");
        MouseButtonMappingManager manager = coordinator.inputSource;
        MappingResult result;
        synchronized (manager) {
            ButtonMappingConfig config = (ButtonMappingConfig) manager.current;
            MouseButtonMappingManager.checkRevision(expectedRevision, config);
            // Reset commits an empty override map with -1 as the changed code, and only when
            // overrides exist.
            result = config.overrides.isEmpty()
                    ? new MappingResult(config, false)
                    : manager.commit(config, new LinkedHashMap<>(), -1);
        }
        replyAndBroadcast(ctx, result);
    }

    private void handleDetectStart(MessageContext ctx) throws MouseButtonDetector.DetectionException,
            BluetoothMouseInterceptCoordinator.InterceptException, JSONException {
        // Detection uses its own stamp map with a 500 ms gap, independent of mutations.
        if (!accept((WebSocket) ctx.owner, lastDetections, MIN_DETECT_INTERVAL_MS)) {
            ctx.replyError("INVALID_ARGUMENT", "检测启动过于频繁，请稍后重试");
            return;
        }
        WebSocket owner = (WebSocket) ctx.owner;
        ClientChannel connection = ctx.connection;
        DetectionSink sink = new DetectionSink() {
            @Override
            public Object identity() {
                // The socket serves as the sink's identity, which is the key for endedDetections
                // and the owner checked on cancel.
                return owner;
            }

            @Override
            public void sendDetected(String detectionId, int linuxCode, String symbolicKeyName) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("type", "bluetoothMouseButtonDetected");
                    payload.put("protocolVersion", 1);
                    payload.put("serverInstanceId", coordinator.sessionId);
                    payload.put("detectionId", detectionId);
                    payload.put("linuxCode", linuxCode);
                    payload.put("symbolicName", symbolicKeyName);
                    // Send or JSON failures are swallowed here, so they never reach the code that
                    // reports a detected button.
                    connection.send(payload.toString());
                } catch (Exception ignored) {
                }
            }
        };
        // Detection is refused unless interception is currently active.
        if (!coordinator.state.active) {
            throw new BluetoothMouseInterceptCoordinator.InterceptException("INTERCEPT_NOT_ACTIVE",
                    "当前未实际拦截到蓝牙或 USB 鼠标");
        }
        MouseButtonDetector detector = coordinator.pendingRequests;
        long now = System.nanoTime();
        String detectionId;
        synchronized (detector) {
            // expire is called before the busy check, with the same nanoTime that sets the new
            // deadline.
            detector.expire(now);
            if (detector.active != null) {
                throw new MouseButtonDetector.DetectionException("DETECTION_BUSY",
                        "已有客户端正在检测按键");
            }
            // Starting anew forgets this connection's ended session, so a later cancel of that old
            // id gets DETECTION_NOT_ACTIVE.
            detector.endedDetections.remove(sink.identity());
            // 16 random bytes rendered as 32 lowercase hex digits.
            byte[] bytes = new byte[16];
            detector.random.nextBytes(bytes);
            StringBuilder builder = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                // Masking maps a signed byte to 0..255; for example -1 becomes 255, which is
                // appended as "ff".
                int value = bytes[i] & 0xff;
                char[] digits = MouseButtonDetector.HEX_DIGITS;
                builder.append(digits[value >>> 4]);
                builder.append(digits[value & 0xf]);
            }
            detectionId = builder.toString();
            // A detection session expires after 10 seconds.
            detector.active = new Triple(sink, detectionId, now + 10000000000L);
        }
        JSONObject data = new JSONObject();
        data.put("detectionId", detectionId);
        // Matches the 10,000,000,000 ns deadline stored in the active session.
        data.put("expiresInMs", 10000);
        ctx.replySuccess(data);
        // The success reply goes out before bindSocket, and both run outside the detector lock.
        coordinator.bindSocket(owner, detectionId);
    }

    private void handleDetectCancel(MessageContext ctx) throws MouseButtonDetector.DetectionException {
        String detectionId = ctx.request.optString("detectionId", "");
        // Accepts only the 32-lowercase-hex form that detection start produces.
        if (!detectionId.matches("[0-9a-f]{32}")) {
            ctx.replyError("INVALID_ARGUMENT", "detectionId 无效");
            return;
        }
        Object owner = ctx.owner;
        MouseButtonDetector detector = coordinator.pendingRequests;
        synchronized (detector) {
            // Cancelling one's own active session records it as ended and frees the single active
            // slot.
            if (MouseButtonDetector.matches(detector.active, owner, detectionId)) {
                detector.endedDetections.put(owner, detectionId);
                detector.active = null;
            } else if (!detectionId.equals(detector.endedDetections.get(owner))) {
                Triple active = detector.active;
                // Otherwise FORBIDDEN is reported when the id belongs to another connection's
                // active session, and DETECTION_NOT_ACTIVE in every other case.
                if (active != null && ((String) active.second).equals(detectionId)) {
                    throw new MouseButtonDetector.DetectionException("FORBIDDEN",
                            "检测会话属于其他连接");
                }
                throw new MouseButtonDetector.DetectionException("DETECTION_NOT_ACTIVE",
                        "检测会话不存在或已结束");
            }
        }
        ctx.replySuccess(null);
    }

    private void replyAndBroadcast(MessageContext ctx, MappingResult result)
            throws JSONException {
        // The snapshot is built once; the event is a copy with a type added, so the direct reply
        // has no type field.
        JSONObject snapshot = result.mapping.toJson(coordinator.sessionId);
        ctx.replySuccess(snapshot);
        // The no-change paths create results with this flag false, so they reply without sending
        // an event.
        if (!result.enabled) {
            return;
        }
        JSONObject eventPayload = new JSONObject(snapshot.toString());
        eventPayload.put("type", "bluetoothMouseButtonMappingChanged");
        ctx.connection.sendTextAsync(eventPayload.toString());
    }

    private void replySnapshot(MessageContext ctx, ButtonMappingConfig mapping)
            throws JSONException {
        ctx.replySuccess(mapping.toJson(coordinator.sessionId));
    }

    private boolean authorized(WebSocket owner) {
        if (owner == null) {
            return false;
        }
        ClientType role = clientManager.getClientMode(owner);
        // Only the APP and GATEWAY roles may use these messages; a null socket is refused above.
        return role == ClientType.APP || role == ClientType.GATEWAY;
    }

    /**
     * 3.0 passes, while 1e20 fails because longValue clamps it to Long.MAX_VALUE; NaN and
     * non-numbers such as Boolean fail too.
     */
    private static boolean isInteger(Object value) {
        return value instanceof Number
                && ((Number) value).doubleValue() == ((Number) value).longValue();
    }

    // Per-connection rate limit; requests without a socket are never limited.
    private static boolean accept(WebSocket owner, Map<WebSocket, Long> stamps, long limitMs) {
        if (owner == null) {
            return true;
        }
        // Uptime milliseconds are unaffected by wall-clock changes.
        long now = SystemClock.uptimeMillis();
        synchronized (stamps) {
            Long last = stamps.get(owner);
            // With last 1000, now 1150 and limit 200, the gap of 150 is refused; a refused call
            // leaves the stamp unchanged.
            if (last != null && now - last < limitMs) {
                return false;
            }
            stamps.put(owner, now);
            return true;
        }
    }
}
