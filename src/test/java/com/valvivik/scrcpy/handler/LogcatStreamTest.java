package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.ServerHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatStreamTest {
    /** The stand-in logcat's log file (stubs/logcat). */
    private static final Path LOG = Paths.get("/data/local/tmp/valvivik-logcat.log");

    private final List<ServerHarness.Client> clients = new ArrayList<>();
    private String tag;

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
        tag = "NetTest" + System.nanoTime();
    }

    @After
    public void close() throws Exception {
        for (ServerHarness.Client client : clients) client.closeBlocking();
    }

    private ServerHarness.Client client() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        clients.add(client);
        return client;
    }

    private void append(String message) throws Exception {
        Files.write(LOG, ("I/" + tag + "(  42): " + message + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private JSONObject control(ServerHarness.Client client, String action) throws Exception {
        return client.request("{\"type\":\"logcat\",\"action\":\"" + action + "\",\"tag\":\"" + tag
                + "\",\"level\":\"I\",\"batchIntervalMs\":300}");
    }

    /** Messages of the batches that arrive within the wait. */
    private static List<String> batchMessages(ServerHarness.Client client, long waitMs) throws Exception {
        List<String> messages = new ArrayList<>();
        JSONObject batch = client.await("logcatBatch", waitMs);
        if (batch != null) {
            JSONArray items = batch.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) messages.add(items.getJSONObject(i).getString("message"));
            client.send("{\"type\":\"logcatAck\",\"sessionId\":\"" + batch.getString("sessionId")
                    + "\",\"seq\":" + batch.getLong("seq") + "}");
        }
        return messages;
    }

    @Test
    public void streamDeliversAppendedLinesAndFollowsPauseResumeStop() throws Exception {
        ServerHarness.Client owner = client();
        JSONObject started = control(owner, "start");
        assertTrue(started.toString(), started.getBoolean("ok"));
        assertEquals("started", started.getJSONObject("data").getString("action"));

        append("first line");
        List<String> first = batchMessages(owner, 5000);
        assertTrue(first.toString(), first.contains("first line"));

        JSONObject paused = control(owner, "pause");
        assertEquals("paused", paused.getJSONObject("data").getString("action"));
        append("while paused");
        assertTrue(batchMessages(owner, 1200).isEmpty());

        JSONObject resumed = control(owner, "resume");
        assertEquals("resumed", resumed.getJSONObject("data").getString("action"));
        append("after resume");
        List<String> later = new ArrayList<>();
        for (int i = 0; i < 5 && !later.contains("after resume"); i++) later.addAll(batchMessages(owner, 2000));
        assertTrue(later.toString(), later.contains("after resume"));

        JSONObject stopped = control(owner, "stop");
        assertEquals("stopped", stopped.getJSONObject("data").getString("action"));
        append("after stop");
        assertTrue(batchMessages(owner, 1200).isEmpty());
    }

    @Test
    public void atMostTwoBatchesWaitForAnAck() throws Exception {
        ServerHarness.Client owner = client();
        assertTrue(control(owner, "start").getBoolean("ok"));
        JSONObject last = null;
        for (int i = 1; i <= 2; i++) {
            append("unacked " + i);
            last = owner.await("logcatBatch", 5000);
            assertNotNull(last);
        }
        append("held back");
        assertNull(owner.await("logcatBatch", 1200));

        owner.send("{\"type\":\"logcatAck\",\"sessionId\":\"" + last.getString("sessionId")
                + "\",\"seq\":" + last.getLong("seq") + "}");
        assertTrue(batchMessages(owner, 3000).contains("held back"));
    }

    @Test
    public void secondClientCannotTakeOverALiveLeaseUntilTheOwnerLeaves() throws Exception {
        ServerHarness.Client owner = client();
        assertTrue(control(owner, "start").getBoolean("ok"));

        ServerHarness.Client other = client();
        JSONObject busy = control(other, "start");
        assertFalse(busy.getBoolean("ok"));
        assertEquals("LOGCAT_BUSY", busy.getString("code"));
        assertEquals("LOGCAT_NOT_OWNER", control(other, "stop").getString("code"));

        // The owner's connection closing releases the session.
        owner.closeBlocking();
        JSONObject taken = null;
        for (int i = 0; i < 20 && (taken == null || !taken.getBoolean("ok")); i++) {
            Thread.sleep(100);
            taken = control(other, "start");
        }
        assertTrue(taken.toString(), taken.getBoolean("ok"));
        assertTrue(control(other, "stop").getBoolean("ok"));
    }

    @Test
    public void expiredLeaseStopsTheStream() throws Exception {
        ServerHarness.Client owner = client();
        JSONObject started = control(owner, "start");
        assertTrue(started.getBoolean("ok"));
        assertEquals(15, started.getJSONObject("data").getInt("leaseSec"));

        // The owner last renewed longer ago than the lease: the next tick ends the session.
        java.lang.reflect.Field renewed = LogcatMessageHandler.class.getDeclaredField("lastRenewMs");
        renewed.setAccessible(true);
        renewed.setLong(Main.routeRegistry.logcatHandler, System.currentTimeMillis() - 16_000);

        JSONObject stopped = owner.await("logcat", 3000);
        assertNotNull(stopped);
        assertEquals("stopped", stopped.getJSONObject("data").getString("action"));
        assertEquals("lease_expired", stopped.getJSONObject("data").getString("reason"));
        append("after expiry");
        assertNull(owner.await("logcatBatch", 1000));
        assertEquals("LOGCAT_NOT_RUNNING", control(owner, "renew").getString("code"));
    }
}
