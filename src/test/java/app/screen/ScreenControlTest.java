package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void infoReportsTheControlPortAndTheServerJar() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject info = client.request("{\"type\":\"screenControlInfo\",\"requestId\":\"i1\"}");
        assertTrue(info.toString(), info.getBoolean("ok"));
        JSONObject data = info.getJSONObject("data");
        assertEquals(19874, data.getInt("controlPort"));
        assertTrue(data.getBoolean("serverJarReady"));
        assertEquals("idle", data.getString("currentState"));
        client.closeBlocking();
    }

    @Test
    public void lanTcpSessionStreamsVideoBridgesControlAndStops() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        try (ServerSocket receiver = new ServerSocket(0)) {
            receiver.setSoTimeout(15_000);
            JSONObject start = client.request("{\"type\":\"screenControlStart\",\"requestId\":\"s1\","
                    + "\"transportMode\":\"lan\",\"preferVideoTransport\":\"tcp\",\"clientTcpHost\":\"127.0.0.1\","
                    + "\"clientTcpPort\":" + receiver.getLocalPort() + ",\"clientTcpToken\":\"tok-1\",\"options\":{\"maxFps\":30}}");
            assertTrue(start.toString(), start.getBoolean("ok"));
            JSONObject ack = start.getJSONObject("data");
            String sessionId = ack.getString("sessionId");
            assertEquals("tcp", ack.getString("videoTransport"));

            // The launched server connects to the receiver: MSVT header, codec header, packets.
            try (Socket video = receiver.accept()) {
                video.setSoTimeout(10_000);
                DataInputStream in = new DataInputStream(video.getInputStream());
                byte[] magic = new byte[4];
                in.readFully(magic);
                assertEquals("MSVT", new String(magic, "US-ASCII"));
                assertEquals(1, in.readInt());
                assertEquals(sessionId, in.readUTF());
                assertEquals("tok-1", in.readUTF());
                in.readInt();
                assertTrue(in.readInt() > 0);
                assertTrue(in.readInt() > 0);
                long configPts = in.readLong();
                assertTrue("config packet first", configPts < 0);
                in.readFully(new byte[in.readInt()]);
                in.readLong();
                assertTrue(in.readInt() > 0);

                // The control WebSocket reaches the server: a clipboard set with a sequence is
                // acknowledged with that sequence.
                ControlClient control = new ControlClient(ack.getJSONObject("controlEndpoint").getString("path"));
                JSONObject running = client.await("screenControlStateChanged", 10_000);
                while (running != null && !"running".equals(running.getString("reason"))) {
                    running = client.await("screenControlStateChanged", 10_000);
                }
                assertNotNull("bridge running", running);
                ByteBuffer set = ByteBuffer.allocate(1 + 8 + 1 + 4 + 2);
                set.put((byte) 9).putLong(7L).put((byte) 0).putInt(2).put("hi".getBytes("US-ASCII"));
                control.send(set.array());
                byte[] reply = control.binaries.poll(10, TimeUnit.SECONDS);
                assertArrayEquals(ByteBuffer.allocate(9).put((byte) 1).putLong(7L).array(), reply);

                // A running session without activity for 10 s is stopped; a heartbeat keeps it.
                Thread.sleep(6_000);
                JSONObject beat = client.request("{\"type\":\"screenControlHeartbeat\",\"requestId\":\"h1\",\"sessionId\":\"" + sessionId + "\"}");
                assertTrue(beat.toString(), beat.getBoolean("ok"));
                Thread.sleep(5_500);
                assertEquals("running", client.request("{\"type\":\"screenControlHeartbeat\",\"requestId\":\"h1\"}")
                        .getJSONObject("data").getString("state"));

                JSONObject stop = client.request("{\"type\":\"screenControlStop\",\"requestId\":\"t1\",\"sessionId\":\"" + sessionId + "\"}");
                assertTrue(stop.toString(), stop.getBoolean("ok"));
                // The server process is ended: its video connection closes.
                byte[] rest = new byte[4096];
                while (in.read(rest) >= 0) {
                    // drains the frames sent before the stop; a server left running times out here
                }
                assertTrue(control.closed.await(5, TimeUnit.SECONDS));
            }
            JSONObject after = client.request("{\"type\":\"screenControlHeartbeat\",\"requestId\":\"h2\",\"sessionId\":\"" + sessionId + "\"}");
            assertFalse(after.getBoolean("ok"));
            assertEquals("SCREEN_SESSION_NOT_OWNED", after.getString("code"));
        } finally {
            client.closeBlocking();
        }
    }

    @Test
    public void startWithInvalidOptionsIsRefused() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject mode = client.request("{\"type\":\"screenControlStart\",\"requestId\":\"b1\","
                + "\"options\":{\"videoEncodeMode\":\"turbo\"}}");
        assertFalse(mode.getBoolean("ok"));
        assertEquals("SCRCPY_VIDEO_ENCODE_MODE_UNSUPPORTED", mode.getString("code"));
        JSONObject quality = client.request("{\"type\":\"screenControlStart\",\"requestId\":\"b2\","
                + "\"options\":{\"jpegQuality\":5}}");
        assertFalse(quality.getBoolean("ok"));
        assertEquals("SCREEN_CONTROL_INVALID_OPTIONS", quality.getString("code"));
        // A LAN start without a receiver for the video is refused before anything is launched.
        JSONObject noReceiver = client.request("{\"type\":\"screenControlStart\",\"requestId\":\"b3\"}");
        assertFalse(noReceiver.getBoolean("ok"));
        assertEquals("LAN_TCP_VIDEO_UNAVAILABLE", noReceiver.getString("code"));
        client.closeBlocking();
    }

    @Test
    public void receiverReadyAndBootstrapAcksOfAP2pSession() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        try {
            JSONObject start = client.request("{\"type\":\"screenControlStart\",\"requestId\":\"p1\","
                    + "\"transportMode\":\"p2p\",\"preferVideoTransport\":\"msvd2\","
                    + "\"requestedVideoSource\":\"scrcpyRustP2pMsvd2Sink\",\"requestedVideoProtocolVersion\":2,"
                    + "\"requestedVideoReceiverReadyProtocolVersion\":1,\"requestedVideoReliableBootstrapProtocolVersion\":1}");
            assertTrue(start.toString(), start.getBoolean("ok"));
            String sessionId = start.getJSONObject("data").getString("sessionId");
            assertTrue(start.getJSONObject("data").getBoolean("videoReceiverReadyRequired"));

            JSONObject early = client.request("{\"type\":\"screenControlVideoBootstrapReady\",\"requestId\":\"p2\","
                    + "\"protocolVersion\":1,\"bootstrapId\":1}");
            assertEquals("P2P_DIRECT_VIDEO_CONTROL_NOT_READY", early.getString("code"));
            JSONObject ready = client.request("{\"type\":\"screenControlVideoReceiverReady\",\"requestId\":\"p3\","
                    + "\"sessionId\":\"" + sessionId + "\",\"protocolVersion\":1}");
            assertTrue(ready.toString(), ready.getBoolean("ok"));
            assertTrue(ready.getJSONObject("data").getBoolean("newlyReady"));
            JSONObject again = client.request("{\"type\":\"screenControlVideoReceiverReady\",\"requestId\":\"p4\","
                    + "\"protocolVersion\":1}");
            assertFalse(again.getJSONObject("data").getBoolean("newlyReady"));
            // Without the gateway's video sink no sender runs, so no bootstrap can be confirmed.
            JSONObject bootstrap = client.request("{\"type\":\"screenControlVideoBootstrapReady\",\"requestId\":\"p5\","
                    + "\"protocolVersion\":1,\"bootstrapId\":1}");
            assertEquals("P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED", bootstrap.getString("code"));
            assertTrue(client.request("{\"type\":\"screenControlStop\",\"requestId\":\"p6\"}").getBoolean("ok"));
        } finally {
            client.closeBlocking();
        }
    }

    @Test
    public void aSessionBelongsToItsConnectionAndEndsWhenItLeaves() throws Exception {
        ServerHarness.Client owner = new ServerHarness.Client();
        ServerHarness.Client other = new ServerHarness.Client();
        try (ServerSocket receiver = new ServerSocket(0)) {
            JSONObject start = owner.request("{\"type\":\"screenControlStart\",\"requestId\":\"o1\","
                    + "\"clientTcpHost\":\"127.0.0.1\",\"clientTcpPort\":" + receiver.getLocalPort() + ",\"clientTcpToken\":\"t\"}");
            assertTrue(start.toString(), start.getBoolean("ok"));
            String sessionId = start.getJSONObject("data").getString("sessionId");
            JSONObject foreign = other.request("{\"type\":\"screenControlStop\",\"requestId\":\"o2\",\"sessionId\":\"" + sessionId + "\"}");
            assertEquals("SCREEN_SESSION_NOT_OWNED", foreign.getString("code"));
            assertNotNull(ScreenGateway.instance.findSession(sessionId));
            owner.closeBlocking();
            long deadline = System.currentTimeMillis() + 5_000;
            while (ScreenGateway.instance.findSession(sessionId) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertNull(ScreenGateway.instance.findSession(sessionId));
        } finally {
            other.closeBlocking();
        }
    }

    /** The client's control WebSocket on 19874. */
    static final class ControlClient extends WebSocketClient {
        final BlockingQueue<byte[]> binaries = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);

        ControlClient(String path) throws Exception {
            super(new URI("ws://127.0.0.1:19874" + path));
            if (!connectBlocking(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("control connect failed");
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            binaries.add(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed.countDown();
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    @Test
    public void pacerRefillsAfterHoursOfIdle() {
        Pacer pacer = new Pacer();
        pacer.tokens = 0L;
        pacer.lastRefillNanos = System.nanoTime() - TimeUnit.HOURS.toNanos(3);
        pacer.acquire(1000);
        assertEquals(pacer.bytesPerSec - 1000, pacer.tokens);
    }
}
