/*
 * Runs one incoming frame for a connection, chosen by kind: kind 0 treats the data as a gamepad
 * state frame, and any other value treats it as a file upload frame. The gamepad path locks the
 * controller from outer.imeSession and acts only when ws is that controller's owner. The upload
 * path lets one socket at a time hold outer.webSocket. It resolves the upload handler on first use
 * and caches it on the dispatcher, and routes replies through a TransformingSink that wraps a
 * SocketFilter. Refusals and exceptions are reported as an initialization failure on the unwrapped
 * sink.
 */
package app.dispatch;

import com.valvivik.scrcpy.handler.FileUploadHandler;
import com.valvivik.scrcpy.util.Logger;

import org.java_websocket.WebSocket;

import app.net.ScrcpyUtils;
import app.input2.SocketFilter;
import gamepad.GamepadController;
import gamepad.GamepadState;
import gamepad.UhidGamepadDevice;

/**
 * 按连接执行的消息任务：kind 为 0 时处理手柄状态帧，其余为文件上传二进制帧。
 */
public final class MessageTask implements Runnable {
    // kind 取值：0=手柄状态帧；其他=文件上传帧
    private static final int KIND_GAMEPAD_STATE = 0;

    public final int kind;
    public final MessageDispatcher outer;
    public final WebSocket ws;
    public final ClientChannel sink;
    public final byte[] data;

    public MessageTask(MessageDispatcher outer, WebSocket ws, WebSocketSink sink, byte[] data, int kind) {
        this.kind = kind;
        this.outer = outer;
        this.ws = ws;
        this.sink = sink;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case KIND_GAMEPAD_STATE:
                runGamepadState();
                break;
            default:
                runBinary();
                break;
        }
    }

    private void runGamepadState() {
        GamepadController controller = outer.imeSession;
        synchronized (controller) {
            // 仅处理当前占用手柄的连接发来的帧
            WebSocket active;
            // This is an identity comparison: frames are dropped silently when ws is null, when no
            // owner is set, or when another socket owns the controller.
            boolean isActive = ws != null && (active = controller.owner) != null && ws == active;
            if (isActive) {
                try {
                    GamepadState state = ScrcpyUtils.parseGamepadState(data);
                    UhidGamepadDevice device = (UhidGamepadDevice) controller.slots.get(state.slot);
                    // A missing slot only logs a warning; nothing is sent back to the client.
                    if (device == null) {
                        Logger.warn("GamepadController 未找到 slot=" + state.slot + " 的 UHID 手柄");
                    } else {
                        device.release(state);
                    }
                } catch (Throwable t) {
                    Logger.warn("GamepadController 处理手柄状态帧失败: " + t.getMessage(), t);
                }
            }
        }
    }

    private void runBinary() {
        MessageDispatcher hub = outer;
        String failure;
        // 单连接限制：已有其他连接占用则拒绝
        if (hub.webSocket != null && hub.webSocket != ws) {
            failure = "其他连接正在上传文件，请稍后重试";
        } else {
            // Claims the single upload slot. In this code the slot is released only by the
            // exception path below, so after a successful frame this socket stays the holder.
            hub.webSocket = ws;
            SocketFilter filter = new SocketFilter(hub, ws);
            TransformingSink fileSuffixSink = new TransformingSink(sink, filter);
            try {
                // 获取文件上传处理器并处理二进制数据
                FileUploadHandler fileUploadHandler = hub.fileUploadHandler;
                if (fileUploadHandler == null) {
                    ServiceInitializer handler = hub.gatewayHandler;
                    if (handler != null) {
                        // The lookup result is stored on the dispatcher so later frames skip it.
                        // If gatewayHandler is null, the handler stays null and the
                        // IllegalStateException below sends the frame to the failure path.
                        fileUploadHandler = (FileUploadHandler) handler.owner.handlers.lookup("binary:fileUpload");
                        hub.fileUploadHandler = fileUploadHandler;
                    }
                }
                if (fileUploadHandler != null) {
                    fileUploadHandler.handleBinaryFrame(fileSuffixSink, data);
                    // 第二字节为 20 表示取消上传，回送取消确认
                    if (data[1] == 20) {
                        FileUploadHandler.sendInitializationFailure(fileSuffixSink, "已取消上传");
                    }
                } else {
                    throw new IllegalStateException("文件上传处理器未登记");
                }
                // Returning here ensures the failure message at the end is sent only after a
                // refusal or an exception.
                return;
            } catch (Exception e) {
                Logger.error("MsgDispatcher 文件上传能力初始化失败", e);
                // Clearing the holder lets another connection upload after a failed frame. The
                // error text then goes out on the plain sink, bypassing the filter.
                hub.webSocket = null;
                failure = "FILE_CAPABILITY_INIT_FAILED: " + e.getMessage();
            }
        }
        FileUploadHandler.sendInitializationFailure(sink, failure);
    }
}
