package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.ClipboardManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.host.HostInputService;
import com.valvivik.scrcpy.host.UhidNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch, keys, clipboard and gamepad through the started server; the host input service records what was injected. */
@RunWith(RobolectricTestRunner.class)
public class InputInjectionTest {

    private ServerHarness.Client client;

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        HostInputService.clear();
        client = new ServerHarness.Client();
    }

    @After
    public void tearDown() throws Exception {
        client.closeBlocking();
    }

    /** The first count events injected, as "ACTION x,y" for touches and "ACTION key" for keys. */
    private static List<String> injected(int count) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (InputEvent event : HostInputService.await(count, 5_000)) {
            if (event instanceof MotionEvent) {
                MotionEvent m = (MotionEvent) event;
                out.add(MotionEvent.actionToString(m.getActionMasked()) + " " + (int) m.getX() + "," + (int) m.getY());
            } else {
                KeyEvent k = (KeyEvent) event;
                out.add(KeyEvent.actionToString(k.getAction()) + " " + k.getKeyCode());
            }
        }
        return out;
    }

    @Test
    public void tapPressesAndReleasesAtThePoint() throws Exception {
        client.send("{\"type\":\"tap\",\"x\":40,\"y\":50,\"duration\":60}");
        assertEquals(List.of("ACTION_DOWN 40,50", "ACTION_UP 40,50"), injected(2));
    }

    @Test
    public void dragGoesDownMovesAndLiftsWhereItMoved() throws Exception {
        client.send("{\"type\":\"touchDown\",\"x\":50,\"y\":60}");
        client.send("{\"type\":\"touchMove\",\"x\":70,\"y\":80}");
        client.send("{\"type\":\"touchUp\"}");
        assertEquals(List.of("ACTION_DOWN 50,60", "ACTION_MOVE 70,80", "ACTION_UP 70,80"), injected(3));
    }

    @Test
    public void pointsOutsideTheScreenAreHeldAtItsEdges() throws Exception {
        JSONObject screen = client.request("{\"type\":\"screenInfo\",\"requestId\":\"s1\"}").getJSONObject("data");
        int width = screen.getInt("width");
        int height = screen.getInt("height");
        // A tap left of and above the screen lands on its corner.
        client.send("{\"type\":\"tap\",\"x\":-30,\"y\":-40,\"duration\":60}");
        assertEquals(List.of("ACTION_DOWN 0,0", "ACTION_UP 0,0"), injected(2));
        // A drag may pass the far edges by at most 200 px.
        client.send("{\"type\":\"touchDown\",\"x\":10,\"y\":10}");
        client.send("{\"type\":\"touchMove\",\"x\":100000,\"y\":100000}");
        client.send("{\"type\":\"touchUp\"}");
        String edge = (width - 1 + 200) + "," + (height - 1 + 200);
        assertEquals(List.of("ACTION_DOWN 10,10", "ACTION_MOVE " + edge, "ACTION_UP " + edge), injected(5).subList(2, 5));
    }

    @Test
    public void keyEventInjectsItsKeyCode() throws Exception {
        client.send("{\"type\":\"keyEvent\",\"event\":\"KEYCODE_HOME\"}");
        assertEquals(List.of("ACTION_DOWN 3", "ACTION_UP 3"), injected(2));
    }

    @Test
    public void unknownKeyNameInjectsNothing() throws Exception {
        client.send("{\"type\":\"keyEvent\",\"event\":\"KEYCODE_NO_SUCH\"}");
        client.send("{\"type\":\"keyEvent\",\"event\":\"c\"}");
        // The keys run in order on one queue: the first events seen are those of "c" (KEYCODE_C).
        assertEquals(List.of("ACTION_DOWN 31", "ACTION_UP 31"), injected(2));
    }

    @Test
    public void clipboardPasteSetsTheClipboardAndPastes() throws Exception {
        JSONObject reply = client.request("{\"type\":\"clipboardPaste\",\"text\":\"héllo 粘贴\",\"requestId\":\"c1\"}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("héllo 粘贴", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(List.of("ACTION_DOWN " + KeyEvent.KEYCODE_PASTE, "ACTION_UP " + KeyEvent.KEYCODE_PASTE), injected(2));
    }

    @Test
    public void gamepadRegisterAndStateFrameWriteUhidEvents() throws Exception {
        assumeTrue("a real uhid device is on this machine", UhidNode.provide());
        client.send("{\"type\":\"gamepad_register\",\"protocolVersion\":1,\"slots\":1,\"requestId\":\"g1\"}");
        JSONObject capability = client.await("gamepad_capability", 10_000);
        assertTrue(capability.toString(), capability.getBoolean("supported"));
        assertEquals("[0]", capability.getJSONArray("slots").toString());
        // Slot 0, button A, sticks centred, left trigger 200.
        client.send(new byte[]{1, 0x20, 0, 1, 0, 0, (byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, (byte) 200, 0});
        byte[] written = awaitWritten(4376 + 4102);
        ByteBuffer events = ByteBuffer.wrap(written).order(ByteOrder.nativeOrder());
        assertEquals("UHID_CREATE2", 11, events.getInt(0));
        assertEquals("UHID_INPUT2", 12, events.getInt(4376));
        assertEquals(13, events.getShort(4376 + 4));
        byte[] report = new byte[13];
        events.position(4376 + 6);
        events.get(report);
        // A and the left trigger's digital bit; hat centred; sticks 0; left trigger 200.
        assertArrayEquals(new byte[]{1, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 200, 0}, report);
        // The owner leaving releases the pad: a neutral report, then UHID_DESTROY.
        client.closeBlocking();
        written = awaitWritten(4376 + 4102 * 2 + 4);
        assertEquals("UHID_DESTROY", 1, ByteBuffer.wrap(written).order(ByteOrder.nativeOrder()).getInt(4376 + 4102 * 2));
    }

    @Test
    public void rumbleFromTheDeviceReachesTheGamepadOwner() throws Exception {
        assumeTrue("a real uhid device is on this machine", UhidNode.provideFifo());
        client.send("{\"type\":\"gamepad_register\",\"protocolVersion\":1,\"slots\":1,\"requestId\":\"g2\"}");
        assertTrue(client.await("gamepad_capability", 10_000).getBoolean("supported"));
        // UHID_OUTPUT as the kernel sends it: a 5-byte output report of slot 0.
        ByteBuffer output = ByteBuffer.allocate(4376).order(ByteOrder.nativeOrder());
        output.putInt(6).put(new byte[]{0x0f, 0, 0, (byte) 0x80, 0x40});
        output.putShort(4 + 4096, (short) 5);
        try (java.io.FileOutputStream kernel = new java.io.FileOutputStream(UhidNode.PATH.toFile())) {
            kernel.write(output.array());
        }
        byte[] frame = client.binaries.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{1, 0x21, 0, 0x0f, 0, 0, (byte) 0x80, 0x40}, frame);
    }

    private static byte[] awaitWritten(int length) throws Exception {
        long deadline = System.currentTimeMillis() + 5_000;
        byte[] written = UhidNode.written();
        while (written.length < length && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            written = UhidNode.written();
        }
        assertEquals(length, written.length);
        return written;
    }
}
