/*
 * Bridges a local stream pair to a WebSocket for one session, copying local output to the client
 * as binary messages on a daemon thread and counting the bytes. close runs only once: the first
 * call closes both streams and the socket, logs the totals and runs the onClose callback, and
 * later calls do nothing. The pump calls close whenever it stops, and stats are logged at most
 * once per second while data flows.
 */
package app.screen;

import com.valvivik.scrcpy.util.Logger;

import app.util.GatewayUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.WebSocket;

public final class ScreenBridge {

    public final String sessionId;
    public final String label = "control";
    public final InputStream input;
    public final OutputStream output;
    public final WebSocket socket;
    public final Runnable onClose;
    /**
     * Makes close run once and tells the pump loop to stop.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * The pump adds to localToClientBytes; both totals appear in the stats and close logs.
     */
    public long localToClientBytes = 0L;
    public long clientToLocalBytes = 0L;
    public long lastStatsMs = System.currentTimeMillis();

    public ScreenBridge(String sessionId, InputStream input, OutputStream output, WebSocket socket,
                        Runnable onClose) {
        this.sessionId = sessionId;
        this.input = input;
        this.output = output;
        this.socket = socket;
        this.onClose = onClose;
    }

    public final void close() {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        // Each close is wrapped separately so one failure does not stop the others or the onClose
        // callback.
        try {
            this.input.close();
        } catch (Throwable ignored) {
        }
        try {
            this.output.close();
        } catch (Throwable ignored) {
        }
        if (this.socket != null) {
            try {
                // Only an open socket is closed, and its errors are ignored.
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
        // Runs after everything is closed, and only once because of the flag checked above.
        if (this.onClose != null) {
            this.onClose.run();
        }
    }

    public final void logStats() {
        final long now = System.currentTimeMillis();
        // Returns unless at least 1000 ms have passed since the last stats line.
        if (now - this.lastStatsMs < 1000) {
            return;
        }
        this.lastStatsMs = now;
        Logger.debug("[ScreenGateway/Bridge] stats label=" + this.label
                + " sessionId=" + this.sessionId
                + " localToClient=" + this.localToClientBytes
                + " clientToLocal=" + this.clientToLocalBytes);
    }

    public final void startLocalToClient() {
        // Daemon pump thread named from the label.
        final Thread thread = new Thread(this::pumpLocalToClient,
                GatewayUtils.appendAndGet(new StringBuilder("ScreenBridge-"), label, "-L2C"));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Copies what the local side writes to the WebSocket as binary messages until EOF, an error or
     * close, then closes the bridge.
     */
    public final void pumpLocalToClient() {
        // A 16 KiB buffer reused for every read.
        final byte[] buffer = new byte[16 * 1024];
        try {
            while (!this.closed.get()) {
                final int read = this.input.read(buffer);
                // A negative read means end of stream: the loop stops and the bridge closes.
                if (read < 0) {
                    Logger.info("[ScreenGateway/Bridge] " + this.label + " local→client EOF sessionId=" + this.sessionId);
                    break;
                }
                if (read == 0) {
                    continue;
                }
                // A missing or closed socket ends the pump, and the bytes just read are not sent.
                if (this.socket == null || !this.socket.isOpen()) {
                    break;
                }
                // Copies exactly the bytes read, because wrap does not copy and the next read
                // overwrites the buffer.
                this.socket.send(ByteBuffer.wrap(Arrays.copyOf(buffer, read)));
                this.localToClientBytes += read;
                logStats();
            }
        } catch (Throwable e) {
            // Errors raised after closing has begun are not logged.
            if (!this.closed.get()) {
                Logger.warn("[ScreenGateway/Bridge] " + this.label
                        + " local→client 异常 sessionId=" + this.sessionId + ": " + e.getMessage(), e);
            }
        }
        // Reached on EOF, a closed socket, the stop flag or an error, so the bridge always ends
        // closed.
        close();
    }
}
