/*
 * Forwards UHID output reports (rumble) for one slot to the controller's current owner as binary
 * WebSocket frames. Forwarding stops while rumble is disabled or while no open owner connection
 * exists.
 */
package gamepad;

import com.valvivik.scrcpy.util.Logger;

import org.java_websocket.WebSocket;

/**
 * 与单个手柄 slot 绑定的监听器：把 UHID 输出报告（振动）以 0x21 二进制帧发给手柄 owner。
 * 帧格式：版本 1、类型 0x21、slot，其后是输出报告原始字节。
 */

public final class GamepadSlotListener{

    public final GamepadController controller;
    public final int slot;

    public GamepadSlotListener(GamepadController gamepadController,int slot){
        this.controller = gamepadController;
        this.slot = slot;
    }

    /**
     * Called on the device's reader thread for each output report.
     */
    public void onOutput(byte[] report) {
        WebSocket ws;
        // owner and rumbleEnabled are read together under the controller lock for a consistent
        // snapshot. The send happens after the lock is released so a slow socket does not block
        // the controller.
        synchronized (controller) {
            if (!controller.rumbleEnabled) {
                return;
            }
            ws = controller.owner;
        }
        if (ws == null || !ws.isOpen()) {
            return;
        }
        // For slot 1 and a 6-byte report, the result is a 9-byte frame: 1, 0x21, 1, then the six
        // report bytes.
        byte[] frame = new byte[3 + report.length];
        frame[0] = 1;
        frame[1] = 0x21;
        frame[2] = (byte) slot;
        System.arraycopy(report, 0, frame, 3, report.length);
        try {
            ws.send(frame);
        } catch (Throwable error) {
            Logger.warn("GamepadSlotListener 发送振动帧失败 slot=" + slot + ": " + error.getMessage());
        }
    }
}
