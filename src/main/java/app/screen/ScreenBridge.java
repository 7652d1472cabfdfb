package app.screen;

import com.valvivik.scrcpy.bluetoothmouse.ActionRunnable;
import com.valvivik.scrcpy.util.Logger;

import app.util.GatewayUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.WebSocket;

/**
 * Pipes one session's local streams to a WebSocket. The byte counters are only reported in logs.
 */
public final class ScreenBridge {

    public final String sessionId;
    public final String label = "control";
    public final InputStream input;
    public final OutputStream output;
    public final WebSocket socket;
    public final Runnable onClose;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public long localToClientBytes = 0L;
    public long clientToLocalBytes = 0L;
    public long lastStatsMs = System.currentTimeMillis();

    public ScreenBridge(String sessionId, InputStream input, OutputStream output, WebSocket socket,
                        CloseCallback onClose) {
        this.sessionId = sessionId;
        this.input = input;
        this.output = output;
        this.socket = socket;
        this.onClose = onClose;
    }

    /**
     * Idempotent: the compare-and-set lets only the first caller tear down and run onClose. Each
     * resource is closed in its own try, so one failure does not skip the rest.
     */
    public final void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        try {
            this.input.close();
        } catch (Throwable ignored) {
        }
        try {
            this.output.close();
        } catch (Throwable ignored) {
        }
        // The socket may be absent, and it is closed only while still open.
        if (this.socket != null) {
            try {
                if (this.socket.isOpen()) {
                    this.socket.close();
                }
            } catch (Throwable ignored) {
            }
        }
        Logger.info("[ScreenGateway/Bridge] close label=" + this.label
                + " sessionId=" + this.sessionId
                + " localToClient=" + this.localToClientBytes
                + " clientToLocal=" + this.clientToLocalBytes);
        // Runs after every resource is closed, and at most once.
        if (this.onClose != null) {
            this.onClose.run();
        }
    }

    /**
     * Logs at most once per 1000 ms. Calls inside the window return without logging.
     */
    public final void logStats() {
        final long now = System.currentTimeMillis();
        if (now - this.lastStatsMs < 1000) {
            return;
        }
        this.lastStatsMs = now;
        Logger.debug("[ScreenGateway/Bridge] stats label=" + this.label
                + " sessionId=" + this.sessionId
                + " localToClient=" + this.localToClientBytes
                + " clientToLocal=" + this.clientToLocalBytes);
    }

    /**
     * A daemon thread, so a bridge left open does not keep the process alive.
     */
    public final void startLocalToClient() {
        final Thread thread = new Thread(new ActionRunnable(this, 8),
                GatewayUtils.buildString(new StringBuilder("ScreenBridge-"), label, "-L2C"));
        thread.setDaemon(true);
        thread.start();
    }
}
