package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerUninstallTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    private static JSONObject send(ServerHarness.Client client, String requestId, String action) throws Exception {
        return client.request("{\"type\":\"uninstallServer\",\"requestId\":\"" + requestId
                + "\",\"protocolVersion\":1,\"action\":\"" + action + "\"}").getJSONObject("data");
    }

    @Test
    public void anUninstallIsPolledToItsEndAndASecondStartIsBusy() throws Exception {
        File apk = TestApks.write(new File("/data/local/tmp/valvivik-test/cursor.apk"), "com.lanviza.valvivik.cursor", 9, "9.0");
        ServerHarness.Client client = new ServerHarness.Client();
        assertTrue(client.request("{\"type\":\"installApk\",\"requestId\":\"c0\",\"apkPath\":\"" + apk + "\"}").getBoolean("ok"));
        JSONObject first = send(client, "un-1", "start");
        assertEquals("un-1", first.getString("requestId"));
        JSONObject second = send(client, "un-2", "start");
        assertEquals("BUSY", second.getString("status"));
        assertEquals("un-1", second.getString("activeRequestId"));

        JSONObject status = first;
        long deadline = System.currentTimeMillis() + 60_000;
        while (Arrays.asList("ACCEPTED", "RUNNING").contains(status.getString("status"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            status = send(client, "un-1", "status");
        }
        assertTrue(status.toString(), Arrays.asList("SUCCESS", "PARTIAL").contains(status.getString("status")));
        assertTrue(status.getBoolean("allowFinalizer"));
        String store = new String(Files.readAllBytes(new File(AppsTest.STUB_STATE, "pm/packages").toPath()),
                StandardCharsets.UTF_8);
        assertFalse(store, store.contains("com.lanviza.valvivik.cursor\t"));
        client.closeBlocking();
    }
}
