package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IME, forced landscape, forwarding and the WebView bridge: an app client and a second client playing the cursor app or the WebView. */
@RunWith(RobolectricTestRunner.class)
public class ImeBridgeTest {

    private ServerHarness.Client app;
    private ServerHarness.Client peer;

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        app = new ServerHarness.Client();
        peer = new ServerHarness.Client();
    }

    @After
    public void tearDown() throws Exception {
        app.closeBlocking();
        peer.closeBlocking();
    }

    private void registerPeer(String type) throws Exception {
        peer.send("{\"type\":\"" + type + "\"}");
        assertNotNull(peer.await(type + "Ok", 10_000));
    }

    @Test
    public void imeInputFromTheAppReachesTheCursorApp() throws Exception {
        registerPeer("cursorRegister");
        app.send("{\"type\":\"imeInput\",\"action\":\"commit\",\"text\":\"你好\"}");
        JSONObject forwarded = peer.await("imeInput", 10_000);
        assertEquals("你好", forwarded.getString("text"));
    }

    @Test
    public void imeLifecycleFromTheCursorAppReachesTheApps() throws Exception {
        registerPeer("cursorRegister");
        peer.send("{\"type\":\"imeStart\",\"inputType\":1}");
        assertEquals(1, app.await("imeStart", 10_000).getInt("inputType"));
    }

    @Test
    public void commandAndKeepaliveReachTheCursorAppAndVideoControlNeedsAVideoClient() throws Exception {
        registerPeer("cursorRegister");
        app.send("{\"type\":\"command\",\"name\":\"home\"}");
        assertEquals("home", peer.await("command", 10_000).getString("name"));
        app.send("{\"type\":\"standby_keepalive\",\"enabled\":true}");
        assertTrue(peer.await("standby_keepalive", 10_000).getBoolean("enabled"));
        app.send("{\"type\":\"video_control\",\"sessionId\":\"v1\"}");
        JSONObject error = app.await("video_error", 10_000);
        assertEquals(4004, error.getInt("code"));
        assertEquals("v1", error.getString("sessionId"));
    }

    @Test
    public void forceLandscapeQueryIsAnsweredFromTheCursorApp() throws Exception {
        registerPeer("cursorRegister");
        app.send("{\"type\":\"force_landscape_query\",\"requestId\":\"f1\"}");
        JSONObject query = peer.await("force_landscape_query", 10_000);
        peer.send(new JSONObject().put("type", "force_landscape_state").put("requestId", query.getString("requestId"))
                .put("enabled", true).toString());
        JSONObject reply = app.await("force_landscape_query", 10_000);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("f1", reply.getString("requestId"));
        assertTrue(reply.getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void forceLandscapeQueryTimesOutWithoutAnAnswer() throws Exception {
        registerPeer("cursorRegister");
        app.send("{\"type\":\"force_landscape_query\",\"requestId\":\"f2\"}");
        assertNotNull(peer.await("force_landscape_query", 10_000));
        JSONObject reply = app.await("force_landscape_query", 10_000);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        assertEquals("FORCE_LANDSCAPE_QUERY_TIMEOUT", reply.getString("code"));
    }

    @Test
    public void webviewMessageReachesTheWebviewClient() throws Exception {
        registerPeer("webviewRegister");
        app.send("{\"type\":\"webviewScroll\",\"dy\":120}");
        assertEquals(120, peer.await("webviewScroll", 10_000).getInt("dy"));
    }

    @Test
    public void switchImeSelectsTheInputMethodThroughTheImeTool() throws Exception {
        // Two input methods installed, A enabled and current, as the ime and settings stand-ins keep them.
        Path installed = Paths.get(System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"), "ime", "installed");
        Files.createDirectories(installed.getParent());
        String list = Files.exists(installed) ? new String(Files.readAllBytes(installed), StandardCharsets.UTF_8) : "";
        for (String id : new String[]{"com.example.a/.A", "com.example.b/.B"}) {
            if (!list.contains(id + "\n")) {
                list += id + "\n";
            }
        }
        Files.write(installed, list.getBytes(StandardCharsets.UTF_8));
        settings("put", "secure", "enabled_input_methods", "com.example.a/.A");
        settings("put", "secure", "default_input_method", "com.example.a/.A");
        JSONObject reply = app.request("{\"type\":\"switchIme\",\"ime\":\"com.example.b/.B\",\"requestId\":\"i1\"}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("com.example.b/.B", reply.getJSONObject("data").getString("ime"));
        assertEquals("com.example.b/.B", settings("get", "secure", "default_input_method"));
    }

    private static String settings(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "settings";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
