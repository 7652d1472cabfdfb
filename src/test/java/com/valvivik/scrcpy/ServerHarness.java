package com.valvivik.scrcpy;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Boots the server once per test JVM the way the start does, and talks to it over WebSocket.
 */
public final class ServerHarness {

    private static Thread mainThread;
    private static final java.util.List<Client> OPEN = new java.util.ArrayList<>();

    private ServerHarness() {
    }

    public static synchronized void boot() throws Exception {
        // Each test begins with no app connected: a client that an earlier test left open is closed.
        for (Client left : OPEN) {
            left.closeBlocking();
        }
        OPEN.clear();
        if (mainThread != null) {
            return;
        }
        // The device's files outlive a run: the tests begin from a TV that no earlier start made a shared one.
        com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore.clear();
        com.valvivik.scrcpy.host.DeviceHost.setUp();
        // Main makes its own thread's looper the main looper, as on a device; Robolectric's is put
        // back once the start is done, so that the next test's set-up still finds its own.
        android.os.Looper robolectricMain = android.os.Looper.getMainLooper();
        mainThread = new Thread(() -> Main.main(new String[0]), "main");
        mainThread.setDaemon(true);
        mainThread.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!(Main.wsStarted && Main.deferredStarted) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        java.lang.reflect.Field field = android.os.Looper.class.getDeclaredField("sMainLooper");
        field.setAccessible(true);
        field.set(null, robolectricMain);
        if (!Main.wsStarted) {
            throw new IllegalStateException("server did not start");
        }
    }

    /** A WebSocket client that keeps every text and binary frame it receives. */
    public static final class Client extends WebSocketClient {
        public final BlockingQueue<JSONObject> texts = new LinkedBlockingQueue<>();
        public final BlockingQueue<byte[]> binaries = new LinkedBlockingQueue<>();

        public Client() throws Exception {
            super(new URI("ws://127.0.0.1:19870"));
            if (!connectBlocking(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("connect failed");
            }
            synchronized (ServerHarness.class) {
                OPEN.add(this);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                texts.add(new JSONObject(message));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(message, e);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            binaries.add(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /** Sends a message and returns the first frame whose type matches, or null after 10 s. */
        public JSONObject request(String json) throws Exception {
            JSONObject message = new JSONObject(json);
            send(json);
            return await(message.optString("type"), 10_000);
        }

        /** Sends a message of the given type, protocol version 1, with the extra fields given as JSON text. */
        public JSONObject request(String type, String extra) throws Exception {
            return request("{\"type\":\"" + type + "\",\"requestId\":\"r" + System.nanoTime()
                    + "\",\"protocolVersion\":1" + extra + "}");
        }

        public JSONObject await(String type, long timeoutMs) throws Exception {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                long left = deadline - System.currentTimeMillis();
                JSONObject next = left <= 0 ? null : texts.poll(left, TimeUnit.MILLISECONDS);
                if (next == null || type.equals(next.optString("type"))) {
                    return next;
                }
            }
        }
    }
}
