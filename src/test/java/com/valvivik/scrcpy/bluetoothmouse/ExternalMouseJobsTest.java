package com.valvivik.scrcpy.bluetoothmouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.host.HostInputService;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The external mouse jobs through the booted server and the libmarmot_input stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExternalMouseJobsTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    /** Turns interception on and waits until the stand-in's mouse is grabbed and delivering. */
    private static void interceptOn(ServerHarness.Client client) throws Exception {
        JSONObject set = client.request("bluetoothMouseInterceptSet", ",\"enabled\":true");
        assertTrue(set.toString(), set.getBoolean("ok"));
        long deadline = System.currentTimeMillis() + 10_000;
        JSONObject state = set.getJSONObject("data");
        while (!state.getBoolean("active") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            state = client.request("bluetoothMouseInterceptQuery", "").getJSONObject("data");
        }
        assertTrue(state.toString(), state.getBoolean("active"));
    }

    /**
     * Waits up to 5 s for a condition; meanwhile this test thread, Robolectric's main thread, runs
     * what the server posted to the main looper after the start (the cursor moves).
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return true;
    }

    /** The events the server injected so far (the host input service keeps them). */
    public static List<InputEvent> injected() {
        try {
            return HostInputService.await(0, 0);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject mappings(ServerHarness.Client client) throws Exception {
        return client.request("bluetoothMouseButtonMappingQuery", "").getJSONObject("data");
    }

    @Test
    public void interceptedMotionMovesTheCursorAndAButtonInjectsItsMappedAction() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        long revision = mappings(client).getLong("mappingRevision");
        JSONObject mapped = client.request("bluetoothMouseButtonMappingSet",
                ",\"expectedRevision\":" + revision + ",\"linuxCode\":275,\"action\":\"HOME\"");
        assertTrue(mapped.toString(), mapped.getBoolean("ok"));
        interceptOn(client);

        CursorManager cursor = CursorManager.getInstance();
        int[] before = cursor.getCenter();
        HostInputService.clear();
        // REL_X and REL_Y, towards the middle of the screen.
        int dx = before[0] > cursor.getScreenWidth() / 2 ? -40 : 40;
        int dy = before[1] > cursor.getScreenHeight() / 2 ? -25 : 25;
        MouseEventsFifo.write("2 0 " + dx, "2 1 " + dy, "0 0 0");
        assertTrue(until(() -> (cursor.getCenter()[0] - before[0]) * dx > 0 && (cursor.getCenter()[1] - before[1]) * dy > 0));

        // A left click is a tap where the mouse pointer stands (its last hover).
        MouseEventsFifo.write("1 272 1", "0 0 0", "1 272 0", "0 0 0");
        assertTrue(until(() -> injected().stream().anyMatch(e -> e instanceof MotionEvent
                && ((MotionEvent) e).getAction() == MotionEvent.ACTION_UP)));
        MotionEvent hover = null;
        MotionEvent down = null;
        for (Object e : injected()) {
            if (e instanceof MotionEvent && ((MotionEvent) e).getAction() == MotionEvent.ACTION_HOVER_MOVE && down == null) {
                hover = (MotionEvent) e;
            } else if (e instanceof MotionEvent && ((MotionEvent) e).getAction() == MotionEvent.ACTION_DOWN) {
                down = (MotionEvent) e;
            }
        }
        assertNotNull(hover);
        assertEquals(hover.getX(), down.getX(), 0f);
        assertEquals(hover.getY(), down.getY(), 0f);

        // A wheel notch down scrolls down.
        MouseEventsFifo.write("2 8 -1", "0 0 0");
        assertTrue(until(() -> injected().stream().anyMatch(e -> e instanceof MotionEvent
                && ((MotionEvent) e).getAction() == MotionEvent.ACTION_SCROLL
                && ((MotionEvent) e).getAxisValue(MotionEvent.AXIS_VSCROLL) < 0)));

        // BTN_SIDE (0x113) is now mapped to HOME.
        MouseEventsFifo.write("1 275 1", "0 0 0", "1 275 0", "0 0 0");
        assertTrue(until(() -> injected().stream().anyMatch(e -> e instanceof KeyEvent
                && ((KeyEvent) e).getKeyCode() == KeyEvent.KEYCODE_HOME && ((KeyEvent) e).getAction() == KeyEvent.ACTION_UP)));
        Thread.sleep(250);
        client.request("bluetoothMouseInterceptSet", ",\"enabled\":false");
        client.closeBlocking();
    }

    @Test
    public void mappingSetWithAStaleRevisionIsRefusedAndAGoodOneIsBroadcast() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        ServerHarness.Client other = new ServerHarness.Client();
        JSONObject current = mappings(client);
        long revision = current.getLong("mappingRevision");
        JSONObject stale = client.request("bluetoothMouseButtonMappingSet",
                ",\"expectedRevision\":" + (revision + 3) + ",\"linuxCode\":274,\"action\":\"MENU\"");
        assertFalse(stale.getBoolean("ok"));
        assertEquals(revision, mappings(client).getLong("mappingRevision"));

        JSONArray list = current.getJSONArray("mappings");
        String action = "MENU";
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("linuxCode") == 274 && "MENU".equals(list.getJSONObject(i).optString("overrideAction"))) {
                action = "ENTER";
            }
        }
        Thread.sleep(250); // the per-connection mutation interval
        JSONObject set = client.request("bluetoothMouseButtonMappingSet",
                ",\"expectedRevision\":" + revision + ",\"linuxCode\":274,\"action\":\"" + action + "\"");
        assertTrue(set.toString(), set.getBoolean("ok"));
        assertEquals(revision + 1, set.getJSONObject("data").getLong("mappingRevision"));
        assertNotNull(other.await("bluetoothMouseButtonMappingChanged", 10_000));

        Thread.sleep(250);
        JSONObject reset = client.request("bluetoothMouseButtonMappingReset", ",\"expectedRevision\":" + (revision + 1));
        assertTrue(reset.toString(), reset.getBoolean("ok"));
        JSONArray after = reset.getJSONObject("data").getJSONArray("mappings");
        for (int i = 0; i < after.length(); i++) {
            assertTrue(after.getJSONObject(i).isNull("overrideAction"));
        }
        client.closeBlocking();
        other.closeBlocking();
    }

    @Test
    public void detectStartReportsThePressedButton() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        interceptOn(client);
        JSONObject start = client.request("bluetoothMouseButtonDetectStart", "");
        assertTrue(start.toString(), start.getBoolean("ok"));
        String detectionId = start.getJSONObject("data").getString("detectionId");

        MouseEventsFifo.write("1 276 1", "0 0 0", "1 276 0", "0 0 0");
        JSONObject detected = client.await("bluetoothMouseButtonDetected", 5_000);
        assertNotNull(detected);
        assertEquals(detectionId, detected.getString("detectionId"));
        assertEquals(276, detected.getInt("linuxCode"));
        assertEquals("BTN_EXTRA", detected.getString("symbolicName"));
        Thread.sleep(250);
        client.request("bluetoothMouseInterceptSet", ",\"enabled\":false");
        client.closeBlocking();
    }

    @Test
    public void motionSettingsOutOfRangeAreRefusedAndInRangeOnesPersist() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject current = client.request("externalMouseMotionSettingsQuery", "").getJSONObject("data");
        long revision = current.getLong("settingsRevision");
        for (String bad : new String[]{"0.09", "3.01"}) {
            JSONObject refused = client.request("externalMouseMotionSettingsSet",
                    ",\"expectedRevision\":" + revision + ",\"field\":\"cursorSpeedMultiplier\",\"value\":" + bad);
            assertEquals("INVALID_MULTIPLIER", refused.getString("code"));
        }
        double speed = current.getDouble("cursorSpeedMultiplier") == 2.5 ? 0.5 : 2.5;
        JSONObject set = client.request("externalMouseMotionSettingsSet",
                ",\"expectedRevision\":" + revision + ",\"field\":\"cursorSpeedMultiplier\",\"value\":" + speed);
        assertTrue(set.toString(), set.getBoolean("ok"));
        assertEquals(speed, client.request("externalMouseMotionSettingsQuery", "")
                .getJSONObject("data").getDouble("cursorSpeedMultiplier"), 0.0);

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RuntimePaths.get().getRuntimeRoot(),
                "valvivik/settings/external-mouse-motion-settings.properties"))) {
            saved.load(in);
        }
        assertEquals(speed, Double.parseDouble(saved.getProperty("cursorSpeedMultiplier")), 0.0);

        JSONObject reset = client.request("externalMouseMotionSettingsReset", ",\"expectedRevision\":" + (revision + 1));
        assertTrue(reset.toString(), reset.getBoolean("ok"));
        assertEquals(1.0, reset.getJSONObject("data").getDouble("cursorSpeedMultiplier"), 0.0);
        client.closeBlocking();
    }

    @Test
    public void detectionNeedsInterceptionAndBelongsToItsConnection() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        ServerHarness.Client other = new ServerHarness.Client();
        client.request("bluetoothMouseInterceptSet", ",\"enabled\":false");
        JSONObject inactive = client.request("bluetoothMouseButtonDetectStart", "");
        assertEquals("INTERCEPT_NOT_ACTIVE", inactive.getString("code"));

        Thread.sleep(600);
        interceptOn(client);
        String detectionId = client.request("bluetoothMouseButtonDetectStart", "").getJSONObject("data").getString("detectionId");
        JSONObject busy = other.request("bluetoothMouseButtonDetectStart", "");
        assertEquals("DETECTION_BUSY", busy.getString("code"));
        JSONObject foreign = other.request("bluetoothMouseButtonDetectCancel", ",\"detectionId\":\"" + detectionId + "\"");
        assertEquals("FORBIDDEN", foreign.getString("code"));
        assertTrue(client.request("bluetoothMouseButtonDetectCancel", ",\"detectionId\":\"" + detectionId + "\"").getBoolean("ok"));
        // A cancelled detection reports no press.
        MouseEventsFifo.write("1 276 1", "0 0 0", "1 276 0", "0 0 0");
        assertEquals(null, client.await("bluetoothMouseButtonDetected", 1_000));
        client.closeBlocking();
        other.closeBlocking();
    }

    @Test
    public void mouseSettingsAreForAppClientsAndTakeOnlyKnownValues() throws Exception {
        ServerHarness.Client cursor = new ServerHarness.Client();
        cursor.send("{\"type\":\"cursorRegister\",\"capabilities\":[]}");
        assertNotNull(cursor.await("cursorRegisterOk", 10_000));
        for (String type : new String[]{"bluetoothMouseInterceptQuery", "bluetoothMouseButtonMappingQuery",
                "externalMouseMotionSettingsQuery", "elbeLorSettingsQuery"}) {
            assertEquals(type, "FORBIDDEN", cursor.request(type, "").getString("code"));
        }
        cursor.closeBlocking();

        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject notBoolean = client.request("bluetoothMouseInterceptSet", ",\"enabled\":\"true\"");
        assertEquals("INVALID_ARGUMENT", notBoolean.getString("code"));
        long revision = mappings(client).getLong("mappingRevision");
        // BTN_LEFT is the tap button and is not configurable.
        JSONObject left = client.request("bluetoothMouseButtonMappingSet",
                ",\"expectedRevision\":" + revision + ",\"linuxCode\":272,\"action\":\"BACK\"");
        assertEquals("INVALID_ARGUMENT", left.getString("code"));
        Thread.sleep(250);
        JSONObject unknown = client.request("bluetoothMouseButtonMappingSet",
                ",\"expectedRevision\":" + revision + ",\"linuxCode\":274,\"action\":\"back\"");
        assertEquals("INVALID_ARGUMENT", unknown.getString("code"));
        assertEquals(revision, mappings(client).getLong("mappingRevision"));
        client.closeBlocking();
    }
}
