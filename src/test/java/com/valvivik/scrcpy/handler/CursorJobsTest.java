package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.bluetoothmouse.ExternalMouseJobsTest;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.host.HostInputService;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor jobs through the booted server. */
@RunWith(RobolectricTestRunner.class)
public class CursorJobsTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void haloSetIsPersistedReadBackAndBroadcast() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        ServerHarness.Client other = new ServerHarness.Client();
        JSONObject before = client.request("elbeLorSettingsQuery", "").getJSONObject("data");
        long revision = before.getLong("settingsRevision");
        double scale = before.getDouble("cursorHaloScale") == 1.5 ? 2.25 : 1.5;

        JSONObject set = client.request("elbeLorSettingsSet",
                ",\"expectedRevision\":" + revision + ",\"field\":\"cursorHaloScale\",\"value\":" + scale);
        assertTrue(set.toString(), set.getBoolean("ok"));
        assertEquals(revision + 1, set.getJSONObject("data").getLong("settingsRevision"));

        JSONObject changed = other.await("elbeLorSettingsChanged", 10_000);
        assertNotNull(changed);
        assertEquals(scale, changed.getDouble("cursorHaloScale"), 0.0);
        JSONObject after = client.request("elbeLorSettingsQuery", "").getJSONObject("data");
        assertEquals(scale, after.getDouble("cursorHaloScale"), 0.0);
        assertEquals(revision + 1, after.getLong("settingsRevision"));
        assertEquals(scale, CursorManager.getInstance().getCursorHaloScale(), 0.001);

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RuntimePaths.get().getRuntimeRoot(),
                "valvivik/settings/cursor-appearance-settings.properties"))) {
            saved.load(in);
        }
        assertEquals(Double.toString(scale), saved.getProperty("cursorHaloScale"));
        assertEquals(Long.toString(revision + 1), saved.getProperty("settingsRevision"));

        JSONObject reset = client.request("elbeLorSettingsReset", ",\"expectedRevision\":" + (revision + 1));
        assertTrue(reset.toString(), reset.getBoolean("ok"));
        assertEquals(1.0, reset.getJSONObject("data").getDouble("cursorHaloScale"), 0.0);
        assertEquals(revision + 2, reset.getJSONObject("data").getLong("settingsRevision"));
        client.closeBlocking();
        other.closeBlocking();
    }

    @Test
    public void outOfRangeScaleAndStaleRevisionAreRefused() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        long revision = client.request("elbeLorSettingsQuery", "").getJSONObject("data").getLong("settingsRevision");

        JSONObject tooBig = client.request("elbeLorSettingsSet",
                ",\"expectedRevision\":" + revision + ",\"field\":\"cursorHaloScale\",\"value\":3.01");
        assertFalse(tooBig.getBoolean("ok"));
        assertEquals("INVALID_SCALE", tooBig.getString("code"));
        JSONObject stale = client.request("elbeLorSettingsSet",
                ",\"expectedRevision\":" + (revision + 7) + ",\"field\":\"cursorHaloScale\",\"value\":0.5");
        assertFalse(stale.getBoolean("ok"));
        assertEquals("REVISION_CONFLICT", stale.getString("code"));
        assertEquals(revision, client.request("elbeLorSettingsQuery", "").getJSONObject("data").getLong("settingsRevision"));
        client.closeBlocking();
    }

    private static String shell(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return out;
    }

    @Test
    public void inputMethodToggleAndQueryRunThroughTheStandIns() throws Exception {
        // The device's input methods: a keyboard that is current, and Cursor's own.
        String keyboard = "com.example.keyboard/.KeyboardService";
        File installed = new File(System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"), "ime/installed");
        installed.getParentFile().mkdirs();
        java.nio.file.Files.write(installed.toPath(),
                (keyboard + "\n" + CursorCapabilityController.CURSOR_INPUT_METHOD + "\n").getBytes());
        shell("settings", "put", "secure", "enabled_input_methods", keyboard);
        shell("settings", "put", "secure", "default_input_method", keyboard);

        ServerHarness.Client app = new ServerHarness.Client();
        JSONObject forbidden = app.request("{\"type\":\"cursorCapability\",\"requestId\":\"c0\",\"capability\":\"inputMethod\",\"enabled\":true}");
        assertEquals("FORBIDDEN", forbidden.getString("code"));
        app.closeBlocking();

        ServerHarness.Client cursor = new ServerHarness.Client();
        cursor.send("{\"type\":\"cursorRegister\",\"capabilities\":[\"ime\"]}");
        assertNotNull(cursor.await("cursorRegisterOk", 10_000));
        JSONObject on = cursor.request("{\"type\":\"cursorCapability\",\"requestId\":\"c1\",\"capability\":\"inputMethod\",\"enabled\":true}");
        assertTrue(on.toString(), on.getBoolean("ok"));
        assertTrue(on.getJSONObject("data").getBoolean("actualEnabled"));
        assertEquals(CursorCapabilityController.CURSOR_INPUT_METHOD, shell("settings", "get", "secure", "default_input_method"));

        JSONObject off = cursor.request("{\"type\":\"cursorCapability\",\"requestId\":\"c2\",\"capability\":\"inputMethod\",\"enabled\":false}");
        assertTrue(off.toString(), off.getBoolean("ok"));
        assertEquals(keyboard, shell("settings", "get", "secure", "default_input_method"));
        JSONObject query = cursor.request("{\"type\":\"cursorCapability\",\"requestId\":\"c3\",\"capability\":\"inputMethod\",\"queryOnly\":true,\"previousRequestId\":\"c2\"}");
        assertTrue(query.toString(), query.getBoolean("ok"));
        assertEquals("QUERY_COMPLETE", query.getJSONObject("data").getString("status"));
        assertFalse(query.getJSONObject("data").getBoolean("actualEnabled"));
        cursor.closeBlocking();
    }

    @Test
    public void writeSecureSettingsAndDeviceOwnerAreSwitchedAndReadBack() throws Exception {
        File apk = TestApks.write(new File("/data/local/tmp/valvivik-test/cursor.apk"),
                CursorCapabilityController.CURSOR_PACKAGE, 9, "9.0");
        assertEquals("Success", shell("pm", "install", "-r", apk.getPath()));
        ServerHarness.Client cursor = new ServerHarness.Client();
        cursor.send("{\"type\":\"cursorRegister\",\"capabilities\":[\"ime\"]}");
        assertNotNull(cursor.await("cursorRegisterOk", 10_000));
        for (String capability : new String[]{"writeSecureSettings", "deviceOwner"}) {
            for (boolean enabled : new boolean[]{true, false}) {
                JSONObject reply = cursor.request("{\"type\":\"cursorCapability\",\"requestId\":\"" + capability
                        + enabled + "\",\"capability\":\"" + capability + "\",\"enabled\":" + enabled + "}");
                assertTrue(reply.toString(), reply.getBoolean("ok"));
                assertEquals(enabled, reply.getJSONObject("data").getBoolean("actualEnabled"));
                assertEquals(enabled ? "ENABLED" : "DISABLED", reply.getJSONObject("data").getString("status"));
                String state = "writeSecureSettings".equals(capability)
                        ? shell("dumpsys", "package", CursorCapabilityController.CURSOR_PACKAGE)
                        : shell("dumpsys", "device_policy");
                assertEquals(state, enabled, state.contains("WRITE_SECURE_SETTINGS: granted=true")
                        || state.contains("Device Owner"));
            }
        }
        // The compat package installed for the clear is gone again.
        assertFalse(shell("pm", "list", "packages").contains("deviceownercompat"));
        cursor.closeBlocking();
    }

    /** The overlay's inner dot offset, as CursorManager last drew it. */
    private static float[] innerOffset(CursorManager cursor) throws Exception {
        java.lang.reflect.Field drawerField = CursorManager.class.getDeclaredField("drawer");
        drawerField.setAccessible(true);
        Object drawer = drawerField.get(cursor);
        java.lang.reflect.Field x = drawer.getClass().getDeclaredField("innerOffsetX");
        java.lang.reflect.Field y = drawer.getClass().getDeclaredField("innerOffsetY");
        x.setAccessible(true);
        y.setAccessible(true);
        return new float[]{x.getFloat(drawer), y.getFloat(drawer)};
    }

    @Test
    public void overlayShowsAndFollowsTouches() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        // The external mouse service starts the overlay (ServiceInitializer kind 5 opens kind 3);
        // interception stays off, so that a mouse taking over does not end the touch below.
        JSONObject state = client.request("{\"type\":\"bluetoothMouseInterceptSet\",\"requestId\":\"o1\",\"protocolVersion\":1,\"enabled\":false}");
        assertFalse(state.toString(), state.getJSONObject("data").getBoolean("enabled"));
        CursorManager cursor = CursorManager.getInstance();
        assertTrue(cursor.isInitialized());

        // A touch at the cursor: the overlay shows, and its inner dot leans the way the finger
        // moves (a twentieth of the distance from the touch-down point).
        HostInputService.clear();
        client.send("{\"type\":\"touchDown\"}");
        assertTrue(ExternalMouseJobsTest.until(() -> !ExternalMouseJobsTest.injected().isEmpty()));
        MotionEvent down = (MotionEvent) ExternalMouseJobsTest.injected().get(0);
        client.send("{\"type\":\"touchMove\",\"x\":" + ((int) down.getX() + 60) + ",\"y\":" + ((int) down.getY() + 40) + "}");
        assertTrue(ExternalMouseJobsTest.until(() -> {
            try {
                return innerOffset(cursor)[0] == 3f && innerOffset(cursor)[1] == 2f;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertTrue(cursor.isVisible());
        client.send("{\"type\":\"touchUp\"}");
        assertTrue(ExternalMouseJobsTest.until(() -> {
            try {
                return innerOffset(cursor)[0] == 0f && innerOffset(cursor)[1] == 0f;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        client.closeBlocking();
    }
}
