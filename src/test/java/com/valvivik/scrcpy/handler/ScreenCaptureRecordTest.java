package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceControl;

import com.android.server.display.DisplayControl;
import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.host.HostSurfaceControl;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureRecordTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void screenshotWritesAPngAndAnswersItsSize() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject shot = client.request("{\"type\":\"screenCapture\",\"requestId\":\"c1\"}");
        assertTrue(shot.toString(), shot.getBoolean("ok"));
        File png = new File(shot.getJSONObject("data").getString("path"));
        assertTrue(png.isFile());
        assertEquals(png.length(), shot.getJSONObject("data").getLong("size"));
        byte[] head = new byte[8];
        try (java.io.FileInputStream in = new java.io.FileInputStream(png)) {
            assertEquals(8, in.read(head));
        }
        assertEquals("\u0089PNG\r\n\u001a\n", new String(head, "ISO-8859-1"));
        png.delete();
        client.closeBlocking();
    }

    @Test
    public void recordingStopsWithItsFile() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject start = client.request("{\"type\":\"screenRecordStart\",\"requestId\":\"s1\"}");
        assertTrue(start.toString(), start.getBoolean("ok"));
        // Stops once the recorder has begun its file (its process may take a while to start here).
        File started = new File(start.getJSONObject("data").getString("path"));
        long deadline = System.currentTimeMillis() + 10_000;
        while (started.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        JSONObject stop = client.request("{\"type\":\"screenRecordStop\",\"requestId\":\"s2\"}");
        assertTrue(stop.toString(), stop.getBoolean("ok"));
        File video = new File(stop.getJSONObject("data").getString("path"));
        assertEquals(start.getJSONObject("data").getString("path"), video.getPath());
        assertEquals(video.length(), stop.getJSONObject("data").getLong("size"));
        assertTrue(video.length() > 0);
        video.delete();
        client.closeBlocking();
    }

    @Test
    public void recordingHoldsTheScreenAndIsDiscardedWhenTheLastAppLeaves() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject start = client.request("{\"type\":\"screenRecordStart\",\"requestId\":\"r1\",\"timeLimitSec\":30}");
        assertTrue(start.toString(), start.getBoolean("ok"));
        File video = new File(start.getJSONObject("data").getString("path"));
        long deadline = System.currentTimeMillis() + 5_000;
        while (video.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("screenrecord writes the file", video.length() > 0);

        JSONObject second = client.request("{\"type\":\"screenRecordStart\",\"requestId\":\"r2\"}");
        assertEquals("RECORD_ALREADY_RUNNING", second.getString("code"));
        JSONObject shot = client.request("{\"type\":\"screenCapture\",\"requestId\":\"r3\"}");
        assertFalse(shot.getBoolean("ok"));
        assertEquals("CAPTURE_BUSY_RECORDING", shot.getString("code"));

        client.closeBlocking();
        deadline = System.currentTimeMillis() + 5_000;
        while (video.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse("discarded", video.exists());
        ServerHarness.Client next = new ServerHarness.Client();
        JSONObject stop = next.request("{\"type\":\"screenRecordStop\",\"requestId\":\"r4\"}");
        assertEquals("NOT_RECORDING", stop.getString("code"));
        next.closeBlocking();
    }

    @Test
    public void blackCoverAndScreenPowerReachTheDisplay() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject show = client.request("{\"type\":\"showBlackCover\",\"requestId\":\"b1\"}");
        assertTrue(show.toString(), show.getBoolean("ok"));
        assertTrue(show.getJSONObject("data").getBoolean("visible"));
        JSONObject hide = client.request("{\"type\":\"hideBlackCover\",\"requestId\":\"b2\"}");
        assertTrue(hide.toString(), hide.getBoolean("ok"));
        assertFalse(hide.getJSONObject("data").getBoolean("visible"));

        JSONObject off = client.request("{\"type\":\"screenOff\",\"requestId\":\"p1\"}");
        assertTrue(off.toString(), off.getBoolean("ok"));
        assertEquals(Integer.valueOf(SurfaceControl.POWER_MODE_OFF),
                HostSurfaceControl.powerModeOf(DisplayControl.getPhysicalDisplayToken(0L)));
        JSONObject on = client.request("{\"type\":\"screenOn\",\"requestId\":\"p2\"}");
        assertTrue(on.toString(), on.getBoolean("ok"));
        assertEquals(Integer.valueOf(SurfaceControl.POWER_MODE_NORMAL),
                HostSurfaceControl.powerModeOf(DisplayControl.getPhysicalDisplayToken(0L)));
        client.closeBlocking();
    }
}
