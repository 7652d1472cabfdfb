/*
 * Manages one owner connection's virtual gamepads over /dev/uhid. gamepad_register checks the
 * protocol version and the current owner, then opens one or two UhidGamepadDevice slots, each with
 * a GamepadSlotListener that points back to this controller. owner, clientId, slots and
 * rumbleEnabled are shared with those listeners, which read owner and rumbleEnabled under the
 * controller lock. releaseAll tears every slot down and clears ownership; it runs on disable,
 * re-registration, open failure and owner disconnect.
 */
package gamepad;

import android.system.Os;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.net.ScrcpyUtils;

import com.valvivik.scrcpy.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏手柄控制通道。
 * 处理 gamepad_register 与 gamepad_rumble_enable 消息，
 * 为当前 owner 连接创建 /dev/uhid 虚拟手柄，并在释放时关闭。
 */

public final class GamepadController implements MessageHandler
{

    /**
     * 每个 slot 的状态
     */
    public final HashMap slots;
    /**
     * 当前 owner 标识
     */
    public WebSocket owner;
    /**
     * An empty value means no client id. A disable request can only match by id when this is
     * non-empty.
     */
    public String clientId ;
    /**
     * Whether output reports (rumble) are forwarded to the owner; set by gamepad_register's rumble
     * and by gamepad_rumble_enable.
     */
    public volatile boolean rumbleEnabled;

    public GamepadController()
    {
        this.slots = new HashMap();
        this.clientId ="";
    }


    // ========== 消息分发 ==========

    @Override
    public void handle(MessageContext ctx) {
        String type = ctx.type;
        if ("gamepad_register".equals(type)) {
            JSONObject request = ctx.request;
            WebSocket ws = (WebSocket) ctx.owner;
            // A missing enable field counts as a register request.
            boolean enable = request.optBoolean("enable", true);

            // A missing protocolVersion becomes -1 and is rejected as incompatible; only exactly 1
            // is accepted.
            int protocolVersion = request.optInt("protocolVersion", -1);
            String newClientId = request.optString("clientId", "");
            synchronized (this) {
                if (!enable) {
                    // 仅 owner 连接或相同 clientId 的请求才释放手柄
                    if (ws != null && owner != null && ws == owner
                            || clientId.length() > 0 && clientId.equals(newClientId)) {
                        releaseAll("client disabled");
                    }
                    // Success is returned even when nothing was released, for example for a
                    // disable from a connection that is neither the owner nor a matching clientId.
                    ctx.replySuccess(null);
                } else if (protocolVersion != 1) {
                    sendCapability(ctx, false, false, "协议版本不兼容: app=" + protocolVersion + ", server=1");
                } else if (owner != null && owner != ws && owner.isOpen()) {
                    // busy is reported only while a different owner's connection is still open. An
                    // owner whose socket has closed is replaced by the else branch.
                    sendCapability(ctx, false, true, "已有 App 正在使用游戏手柄");
                } else {
                    // Existing devices are torn down first, including when the current owner
                    // registers again, so slots never hold devices from two sessions.
                    releaseAll("replace owner");
                    owner = ws;
                    clientId = newClientId;
                    boolean rumble = request.optBoolean("rumble", true);
                    rumbleEnabled = rumble;
                    int slotCount = request.optInt("slots", 1);
                    // Clamps the count to 1..2: slots=5 gives 2, slots=0 gives 1, and a missing
                    // field gives 1.
                    slotCount = Math.max(1, Math.min(2, slotCount)); // 最多 2 个手柄
                    String reason = null;
                    boolean success = true;
                    for (int slot = 0; slot < slotCount; slot++) {
                        try {
                            // The slot number is the map key, and each device gets a listener tied
                            // to this controller and slot so rumble reaches the current owner.
                            slots.put(slot,UhidGamepadDevice.open(slot, new GamepadSlotListener(this, slot)));
                        } catch (Throwable error) {
                            // On a partial failure, slots opened earlier are destroyed and owner
                            // and clientId are cleared, so the failure reply lists no slots and no
                            // owner remains.
                            releaseAll("open failed");
                            Logger.warn("GamepadController 创建 UHID 手柄失败: " + error.getMessage(), error);
                            reason = "/dev/uhid 不可用或权限不足: " + error.getClass().getSimpleName();
                            success = false;
                            break;
                        }
                    }
                    if (success) {
                        sendCapability(ctx, true, false, "ok");
                    } else {
                        sendCapability(ctx, false, false, reason);
                    }
                }
            }
            return;
        }
        if ("gamepad_rumble_enable".equals(type)) {
            handleRumbleEnable(ctx);
            return;
        }
        // Any other message type gets an error reply naming that type.
        ctx.replyError(null, "未知游戏手柄消息: " + type);
    }
    public synchronized void handleRumbleEnable(MessageContext ctx) {
        JSONObject request = ctx.request;
        WebSocket ws = (WebSocket) ctx.owner;
        // The connections are compared by identity, so only the exact connection that registered
        // may toggle rumble.
        boolean ok = ws != null && owner != null && ws == owner;
        if (!ok) {
            ctx.replyError(null, "当前连接不是游戏手柄 owner");
            return;
        }
        boolean enable = request.optBoolean("enable", true);
        rumbleEnabled = enable;
        ctx.replySuccess(null);
    }
    /**
     * 回复手柄能力
     */

    public void sendCapability(MessageContext ctx,boolean supported, boolean busy, String reason) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "gamepad_capability");
            payload.put("supported", supported);
            payload.put("busy", busy);
            payload.put("reason", reason);
            payload.put("serverProtocolVersion", 1);
            payload.put("descriptor", "generic_hid_gamepad");
            JSONArray slotArray = new JSONArray();
            // Lists the open slot indices, for example two entries (0 and 1) after a two-slot
            // registration, and an empty array after a failure or release.
            for (Object slot : slots.keySet())
            {
                slotArray.put(slot);
            }
            payload.put("slots", slotArray);
            ctx.reply(payload.toString());
        } catch (Exception e) {
            Logger.error("GamepadController 回复手柄能力失败: " + e.getMessage(), e);
        }
    }

    /**
     * 释放所有手柄：发送归零状态报告、销毁 UHID 设备并关闭 fd
     */
    public void releaseAll(String reason) {
        // Every caller in this class already holds the controller lock, so slots, owner and
        // clientId are changed under it.
        Iterator<UhidGamepadDevice> iterator = slots.values().iterator();
        while (iterator.hasNext()) {
            UhidGamepadDevice device = iterator.next();
            synchronized (device) {
                // The released flag is checked and set under the device lock, so
                // UhidGamepadDevice.release cannot write after this teardown, and readLoop stops
                // once it sees the flag.
                if (!device.released) {
                    device.released = true;
                    try {
                        int slot = device.slot;
                        // A reset state report is written before destroy, so the host's last input
                        // from this pad is a released state.
                        device.writeBytes(ScrcpyUtils.buildHidReport(ScrcpyUtils.encodeGamepadReport(
                                new GamepadState(slot, 0, 32768, 32768, 32768, 32768, 0, 0))));
                        ByteBuffer m = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
                        m.putInt(1); // UHID_DESTROY
                        device.writeBytes(m.array());
                    } catch (Throwable error) {
                        Logger.warn("UhidGamepadDevice 释放 UHID 手柄失败 slot=" + device.slot + ": " + error.getMessage(), error);
                    }
                    try {
                        // The fd is closed even when the writes above threw, so each released
                        // device gives up its descriptor.
                        Os.close(device.fd);
                    } catch (Throwable ignored) {
                    }
                    Logger.info("UhidGamepadDevice 已关闭 UHID 手柄 slot=" + device.slot);
                }
            }
        }
        // The map is cleared only after every device is released, so a later register starts from
        // no slots.
        slots.clear();
        owner = null;
        clientId="";
        Logger.info("GamepadController 已释放游戏手柄会话: " + reason);
    }
    /**
     * owner 连接断开时释放所有手柄
     */
    public synchronized void onDisconnect(WebSocket ws) {
        // A disconnect from any connection other than the owner leaves the session untouched.
        if (ws != null && ws == owner)
        {
            releaseAll("owner disconnected");
        }
    }
}
