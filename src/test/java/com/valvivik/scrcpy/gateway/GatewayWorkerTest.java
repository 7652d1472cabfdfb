package com.valvivik.scrcpy.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway worker as its own process (started by the supervisor through the app_process
 * stand-in), its control messages, remote commands through the native stand-in, and the tunnel
 * relay through the cloudflared stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayWorkerTest {
    private static final long WORKER_WAIT_MS = 60_000L;

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
        GatewayHost.install();
    }

    @After
    public void uninstall() throws Exception {
        GatewayHost.uninstall();
    }

    @Test
    public void workerRegistersHeartbeatsAndIsRestartedWhenKilled() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        GatewayWorkerSupervisor supervisor = awaitWorker(client);
        java.lang.reflect.Field heartbeat = GatewayWorkerSupervisor.class.getDeclaredField("lastHeartbeatAtMs");
        heartbeat.setAccessible(true);
        long before = heartbeat.getLong(supervisor);
        long deadline = System.currentTimeMillis() + 8_000;
        while (heartbeat.getLong(supervisor) == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertNotEquals("no heartbeat within 8 s", before, heartbeat.getLong(supervisor));

        long pid = workerPid();
        ProcessHandle worker = ProcessHandle.of(pid).orElseThrow();
        worker.destroyForcibly();
        worker.onExit().get(10, TimeUnit.SECONDS);
        deadline = System.currentTimeMillis() + WORKER_WAIT_MS;
        while (!(supervisor.isWorkerReady() && workerPid() != pid) && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        assertTrue("worker not restarted", supervisor.isWorkerReady());
        assertNotEquals(pid, workerPid());
        client.closeBlocking();
    }

    @Test
    public void configureThenStartReachesTheWorkerAndStatusReportsIt() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        awaitWorker(client);
        JSONObject configured = client.request(configure("cfg-1").toString());
        assertTrue(configured.toString(), configured.getBoolean("ok"));
        assertTrue(configured.getJSONObject("data").getBoolean("configured"));
        JSONObject started = client.request("{\"type\":\"cursorGatewayStart\",\"requestId\":\"start-1\"}");
        assertTrue(started.toString(), started.getBoolean("ok"));
        assertTrue(started.getJSONObject("data").getBoolean("running"));
        JSONObject status = awaitOnline(client);
        assertEquals("tv-host", status.getString("tvDeviceId"));
        assertTrue(status.getBoolean("desiredEnabled"));
        assertEquals("scrcpy_gateway_worker", status.getString("runtimeType"));
        client.closeBlocking();
    }

    @Test
    public void runtimePrepareInstallsTheRuntimeFromTheRegistryAndItsWorkerRegisters() throws Exception {
        app.runtime.RuntimeManifest manifest = app.runtime.RuntimeManifest.loadBundled();
        String abi = app.runtime.RemoteRuntimeManager.selectAbi(manifest);
        String tag = ((app.runtime.AbiEntry) manifest.abis.get(abi)).tag;
        com.valvivik.scrcpy.handler.RegistryHost.start();
        com.valvivik.scrcpy.handler.RegistryHost.publish(manifest.namespace + "/" + manifest.name + ":" + tag,
                "target/stubs/libmarmot_gateway.so", "stubs/cloudflared");
        GatewayHost.uninstall(); // no runtime installed yet
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject prepared = client.request("{\"type\":\"remoteRuntimePrepare\",\"requestId\":\"prep-oci\",\"start\":true}");
        assertTrue(prepared.toString(), prepared.getBoolean("ok"));
        String generation = app.runtime.RemoteRuntimeManager.sanitizeFileName(tag + "-" + abi);
        long deadline = System.currentTimeMillis() + WORKER_WAIT_MS;
        JSONObject data;
        do {
            Thread.sleep(250);
            data = client.request("{\"type\":\"remoteRuntimePrepare\",\"requestId\":\"prep-st\"}").getJSONObject("data");
        } while (!(generation.equals(data.getString("generation")) && data.getBoolean("workerReady"))
                && System.currentTimeMillis() < deadline);
        assertEquals(data.toString(), "ready", data.getString("state"));
        assertEquals(generation, data.getString("generation"));
        assertTrue(data.getBoolean("runtimeFilesPresent"));
        assertTrue("worker of the installed runtime did not register", data.getBoolean("workerReady"));
        startGateway(client);
        data = client.request("{\"type\":\"remoteRuntimePrepare\",\"requestId\":\"prep-on\"}").getJSONObject("data");
        assertTrue(data.toString(), data.getBoolean("configured") && data.getBoolean("online"));
        client.closeBlocking();
    }

    @Test
    public void stopAndDisableTurnTheGatewayOff() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        startGateway(client);
        JSONObject stopped = client.request("{\"type\":\"cursorGatewayStop\",\"requestId\":\"stop-1\"}");
        assertTrue(stopped.toString(), stopped.getBoolean("ok"));
        assertFalse(stopped.getJSONObject("data").getBoolean("running"));
        assertEquals("stopped", stopped.getJSONObject("data").getString("lastState"));
        assertEquals(GatewayAccessStateStore.DesiredState.DISABLED, GatewayAccessStateStore.read());
        JSONObject disabled = client.request("{\"type\":\"cursorGatewayDisable\",\"requestId\":\"dis-1\"}");
        assertTrue(disabled.toString(), disabled.getBoolean("ok"));
        assertEquals("disabled", disabled.getJSONObject("data").getString("lastState"));
        assertFalse(disabled.getJSONObject("data").getBoolean("configured"));
        client.closeBlocking();
    }

    @Test
    public void localEnableIsConfirmedByTheCoordinationServer() throws Exception {
        String deviceId = com.valvivik.scrcpy.device.DeviceInfoProvider.getInstance().getDeviceId();
        Process coordinator = new ProcessBuilder("stubs/remote-coordinator", "0",
                Files.createTempDirectory("coordinator").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ServerHarness.Client client = new ServerHarness.Client();
        try {
            String baseUrl = new java.io.BufferedReader(new java.io.InputStreamReader(coordinator.getInputStream())).readLine();
            awaitWorker(client);
            JSONObject configured = client.request(configure("cfg-le").put("tvDeviceId", deviceId)
                    .put("recovery", new JSONObject().put("memberId", "m1").put("appDeviceId", "phone-1").put("tvDeviceId", deviceId)
                            .put("recoveryToken", "recovery-1"))
                    .put("remoteServer", new JSONObject().put("baseUrl", baseUrl + "/api/v1/")).toString());
            assertTrue(configured.toString(), configured.getBoolean("ok"));
            String request = "{\"type\":\"remoteSharedLocalEnable\",\"requestId\":\"le-1\",\"memberId\":\"m1\",\"appDeviceId\":\"phone-1\"}";
            JSONObject enabled = client.request(request);
            assertTrue(enabled.toString(), enabled.getBoolean("ok"));
            assertEquals(deviceId, enabled.getJSONObject("data").getString("deviceId"));
            assertTrue(com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore.isSharedAccess());
            assertEquals(GatewayAccessStateStore.DesiredState.ENABLED, GatewayAccessStateStore.read());

            // The coordination server bound the TV to the first token: another one is refused.
            com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore.save(
                    com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore.read().put("recoveryToken", "recovery-2"));
            JSONObject refused = client.request(request);
            assertFalse(refused.getBoolean("ok"));
            assertEquals("REMOTE_LOCAL_ENABLE_FAILED", refused.getString("code"));
        } finally {
            com.valvivik.scrcpy.handler.RemoteGatewayRecoveryStore.clear();
            coordinator.destroy();
            client.closeBlocking();
        }
    }

    @Test
    public void remoteCommandThroughTheNativeSideIsAnsweredByTheMainProcess() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        startGateway(client);
        String requestId = "remote-" + UUID.randomUUID();
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", "peer-1").put("requestId", requestId)
                .put("payload", new JSONObject().put("type", "deviceId").put("requestId", requestId)));
        JSONObject sent = awaitOutbox("p2p", requestId, 15_000);
        JSONObject frame = sent.getJSONObject("frame");
        assertEquals("peer-1", sent.getString("peer"));
        assertEquals("deviceId", frame.getString("type"));
        assertTrue(frame.toString(), frame.getBoolean("ok"));
        client.closeBlocking();
    }

    @Test
    public void configureTheWorkerRefusesIsAnsweredWithItsError() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        awaitWorker(client);
        JSONObject payload = configure("cfg-no-mqtt");
        payload.remove("mqtt");
        JSONObject refused = client.request(payload.toString());
        assertFalse(refused.getBoolean("ok"));
        assertEquals("CURSOR_GATEWAY_ERROR", refused.getString("code"));
        assertEquals("缺少 mqtt 配置", refused.getString("message"));
        client.closeBlocking();
    }

    @Test
    public void sharedConfigureMissingItsMemberIsRefused() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject payload = configure("cfg-shared");
        payload.put("credentialVersion", 4).put("recovery", new JSONObject().put("sharedAccess", true)
                .put("deviceAccess", new JSONObject().put("accessMode", "initializing").put("credentialVersion", 4)));
        JSONObject refused = client.request(payload.toString());
        assertFalse(refused.getBoolean("ok"));
        assertEquals("REMOTE_SHARED_CONFIG_INVALID", refused.getString("code"));
        client.closeBlocking();
    }

    @Test
    public void quickRelayStartsAuthenticatesAndStops() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        startGateway(client);
        String sessionId = "relay-" + UUID.randomUUID();
        String startId = "relay-start-" + UUID.randomUUID();
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", sessionId).put("requestId", startId)
                .put("payload", new JSONObject().put("type", "start_tunnel_relay")
                        .put("payload", new JSONObject().put("sessionToken", "token-1"))));
        JSONObject ready = awaitRelayStatus(startId, "ready", 20_000);
        String url = ready.getString("relayUrl");
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^wss://valvivik-local-(\\d+)\\.trycloudflare\\.com(/valvivik/remote/session/.+)$").matcher(url);
        assertTrue(url, matcher.matches());
        URI local = new URI("ws://127.0.0.1:" + matcher.group(1) + matcher.group(2));
        long tunnelPid = findProcess("cloudflared", "http://127.0.0.1:" + matcher.group(1));
        assertTrue("cloudflared stand-in not running", tunnelPid > 0);

        RelayClient stranger = new RelayClient(local);
        stranger.send("{\"type\":\"relayAuth\",\"sessionToken\":\"wrong\",\"role\":\"control\"}");
        assertEquals("session_token_invalid", stranger.closeReason.poll(10, TimeUnit.SECONDS));

        RelayClient control = new RelayClient(local);
        control.send("{\"type\":\"relayAuth\",\"sessionToken\":\"token-1\",\"role\":\"control\"}");
        assertEquals("relayAuthOk", control.texts.poll(10, TimeUnit.SECONDS).getString("type"));
        awaitRelayStatus(startId, "connected", 10_000);
        control.send("{\"type\":\"deviceId\",\"requestId\":\"over-relay\"}");
        JSONObject reply = control.texts.poll(15, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals("deviceId", reply.getString("type"));
        assertEquals("over-relay", reply.getString("requestId"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));

        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", sessionId).put("requestId", "relay-stop")
                .put("payload", new JSONObject().put("type", "stop_tunnel_relay")));
        awaitRelayStatus(startId, "stopped", 10_000);
        assertTrue(ProcessHandle.of(tunnelPid).map(ProcessHandle::onExit).map(exit -> {
            try {
                exit.get(10, TimeUnit.SECONDS);
                return true;
            } catch (Exception e) {
                return false;
            }
        }).orElse(true));
        client.closeBlocking();
    }

    /** Asks for the runtime as a client does and waits until the worker process registered. */
    private static GatewayWorkerSupervisor awaitWorker(ServerHarness.Client client) throws Exception {
        GatewayWorkerSupervisor supervisor = GatewayWorkerSupervisor.getInstance();
        if (!supervisor.isWorkerReady()) {
            JSONObject prepared = client.request("{\"type\":\"remoteRuntimePrepare\",\"requestId\":\"prep\",\"start\":true}");
            assertTrue(prepared.toString(), prepared.getBoolean("ok"));
        }
        long deadline = System.currentTimeMillis() + WORKER_WAIT_MS;
        while (!supervisor.isWorkerReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        assertTrue("worker did not register", supervisor.isWorkerReady());
        return supervisor;
    }

    private static void startGateway(ServerHarness.Client client) throws Exception {
        awaitWorker(client);
        JSONObject configured = client.request(configure("cfg-" + UUID.randomUUID()).toString());
        assertTrue(configured.toString(), configured.getBoolean("ok"));
        awaitOnline(client);
    }

    private static JSONObject awaitOnline(ServerHarness.Client client) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        JSONObject data;
        do {
            JSONObject status = client.request("{\"type\":\"cursorGatewayStatus\",\"requestId\":\"st-" + UUID.randomUUID() + "\"}");
            assertTrue(status.toString(), status.getBoolean("ok"));
            data = status.getJSONObject("data");
            if ("online".equals(data.getString("lastState"))) {
                break;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < deadline);
        assertEquals(data.toString(), "online", data.getString("lastState"));
        assertTrue(data.getBoolean("running"));
        return data;
    }

    private static JSONObject configure(String requestId) throws Exception {
        return new JSONObject().put("type", "cursorGatewayConfigure").put("requestId", requestId)
                .put("tvDeviceId", "tv-host")
                .put("mqtt", new JSONObject().put("host", "localhost").put("port", 1883).put("tls", false)
                        .put("password", "secret"));
    }

    private static long workerPid() throws Exception {
        return Long.parseLong(new String(Files.readAllBytes(Paths.get(RuntimePaths.get().getGatewayWorkerPidFile())),
                StandardCharsets.UTF_8).trim());
    }

    /** Hands one native event to the stand-in, as the remote side would. */
    private static void deliver(JSONObject event) throws Exception {
        Path inbox = GatewayHost.nativeDir().resolve("inbox");
        Files.createDirectories(inbox);
        Path temp = inbox.resolve(UUID.randomUUID() + ".tmp");
        Files.write(temp, event.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp, inbox.resolve(System.nanoTime() + ".json"));
    }

    private static JSONObject awaitOutbox(String kind, String requestId, long timeoutMs) throws Exception {
        Path outbox = GatewayHost.nativeDir().resolve("outbox.jsonl");
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (Files.exists(outbox)) {
                List<String> lines = Files.readAllLines(outbox, StandardCharsets.UTF_8);
                for (String line : lines) {
                    JSONObject record = new JSONObject(line);
                    JSONObject body = record.optJSONObject("frame");
                    if (kind.equals(record.optString("kind")) && body != null && requestId.equals(body.optString("requestId"))) {
                        return record;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + kind + " record for " + requestId);
    }

    private static JSONObject awaitRelayStatus(String requestId, String status, long timeoutMs) throws Exception {
        Path outbox = GatewayHost.nativeDir().resolve("outbox.jsonl");
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (Files.exists(outbox)) {
                for (String line : Files.readAllLines(outbox, StandardCharsets.UTF_8)) {
                    JSONObject record = new JSONObject(line);
                    JSONObject payload = record.optJSONObject("payload");
                    if ("publish".equals(record.optString("kind")) && requestId.equals(record.optString("requestId"))
                            && payload != null && status.equals(payload.optString("status"))) {
                        return payload;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no relay status " + status + " for " + requestId);
    }

    /** The pid of a process this run started whose command line holds every part, or 0. */
    private static long findProcess(String... parts) {
        return ProcessHandle.allProcesses().filter(process -> {
            String line = process.info().commandLine().orElse("");
            for (String part : parts) {
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        }).mapToLong(ProcessHandle::pid).findFirst().orElse(0L);
    }

    private static final class RelayClient extends WebSocketClient {
        final BlockingQueue<JSONObject> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<String> closeReason = new LinkedBlockingQueue<>();

        RelayClient(URI uri) throws Exception {
            super(uri);
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                texts.add(new JSONObject(message));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closeReason.add(reason == null ? "" : reason);
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    @Test
    public void p2pScreenSessionDeliversVideoAfterReceiverReady() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        startGateway(client);
        String peer = "peer-" + UUID.randomUUID();
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", peer).put("requestId", "scr-1")
                .put("payload", new JSONObject("{\"type\":\"screenControlStart\",\"requestId\":\"scr-1\",\"transportMode\":\"p2p\","
                        + "\"preferVideoTransport\":\"msvd2\",\"requestedVideoSource\":\"scrcpyRustP2pMsvd2Sink\","
                        + "\"requestedVideoProtocolVersion\":2,\"requestedVideoReceiverReadyProtocolVersion\":1,"
                        + "\"requestedVideoReliableBootstrapProtocolVersion\":1}")));
        JSONObject started = awaitOutbox("p2p", "scr-1", 30_000).getJSONObject("frame");
        assertTrue(started.toString(), started.getBoolean("ok"));
        String screen = started.getJSONObject("data").getString("sessionId");
        // Until the receiver is ready the screen server's first chunks (its codec header) are held back.
        app.screen.ScreenGatewaySession session = app.screen.ScreenGateway.instance.findSession(screen);
        long deadline = System.currentTimeMillis() + 15_000;
        while (session.pendingChunks.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", peer).put("requestId", "scr-2")
                .put("payload", new JSONObject().put("type", "screenControlVideoReceiverReady").put("requestId", "scr-2")
                        .put("sessionId", screen).put("protocolVersion", 1)));
        assertTrue(awaitOutbox("p2p", "scr-2", 15_000).getJSONObject("frame").getBoolean("ok"));
        // The buffered stream starts with the codec header: the first reliable unit is its meta.
        JSONObject meta = awaitVideo("meta", 15_000);
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(java.util.Base64.getDecoder().decode(meta.getString("payloadBase64")));
        assertEquals(0x68323634, header.getInt());
        assertEquals(1920, header.getInt());
        JSONObject key = awaitVideo("key", 15_000);
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", peer).put("requestId", "scr-3")
                .put("payload", new JSONObject().put("type", "screenControlVideoBootstrapReady").put("requestId", "scr-3")
                        .put("sessionId", screen).put("protocolVersion", 1).put("bootstrapId", key.getLong("bootstrapId"))));
        // After the bootstrap the delta frames go out as binary video datagrams.
        deadline = System.currentTimeMillis() + 15_000;
        boolean delta = false;
        while (!delta && System.currentTimeMillis() < deadline) {
            for (String line : Files.readAllLines(GatewayHost.nativeDir().resolve("outbox.jsonl"), StandardCharsets.UTF_8)) {
                JSONObject record = new JSONObject(line);
                delta |= "p2pBinary".equals(record.optString("kind")) && peer.equals(record.optString("peer"))
                        && record.optString("channel").startsWith("screenVideoDatagram;protocolVersion=2");
            }
            Thread.sleep(200);
        }
        assertTrue("no video datagram in the outbox", delta);
        deliver(new JSONObject().put("type", "gateway_command").put("sessionId", peer).put("requestId", "scr-4")
                .put("payload", new JSONObject().put("type", "screenControlStop").put("requestId", "scr-4").put("sessionId", screen)));
        awaitOutbox("p2p", "scr-4", 15_000);
        client.closeBlocking();
    }

    /** The first reliable video unit of the given kind in the native stand-in's outbox. */
    private static JSONObject awaitVideo(String unitKind, long timeoutMs) throws Exception {
        Path outbox = GatewayHost.nativeDir().resolve("outbox.jsonl");
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            for (String line : Files.readAllLines(outbox, StandardCharsets.UTF_8)) {
                JSONObject frame = new JSONObject(line).optJSONObject("frame");
                if (frame != null && "screenControlVideoBootstrapUnit".equals(frame.optString("type"))
                        && unitKind.equals(frame.optString("unitKind"))) {
                    return frame;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + unitKind + " video unit in the outbox");
    }
}
