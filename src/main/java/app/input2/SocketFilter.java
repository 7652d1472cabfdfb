/*
 * Byte transform that returns every message unchanged and uses it only to decide whether to detach
 * the dispatcher's current socket.
 */
package app.input2;

import org.java_websocket.WebSocket;

import app.dispatch.ByteTransform;
import app.dispatch.MessageDispatcher;

public final class SocketFilter implements ByteTransform {

    public final Object owner;

    public final Object socket;

    public SocketFilter(Object owner, Object socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public final byte[] transform(byte[] data) {
        MessageDispatcher dispatcher = (MessageDispatcher) this.owner;
        WebSocket socketConnection = (WebSocket) this.socket;
        dispatcher.getClass();
        // Message type 19 detaches this socket from the dispatcher
        if (data.length >= 2 && data[1] == 19 && dispatcher.webSocket == socketConnection) {
            dispatcher.webSocket = null;
        }
        return data;
    }
}
