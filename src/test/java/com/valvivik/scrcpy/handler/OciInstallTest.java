package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APKs pushed to the registry that the bundled runtime manifest names. */
@RunWith(RobolectricTestRunner.class)
public class OciInstallTest {

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        RegistryHost.start();
    }

    private static JSONObject install(ServerHarness.Client client, String tag) throws Exception {
        client.send("{\"type\":\"ociInstallApk\",\"requestId\":\"o-" + tag
                + "\",\"data\":{\"namespace\":\"tools\",\"name\":\"demo\",\"tag\":\"" + tag + "\"}}");
        return client.await("ociInstallApkResult", 30_000).getJSONObject("data");
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void anApkIsInstalledFromTheRegistryAndTheCacheCleared() throws Exception {
        File apk = TestApks.write(new File("/tmp/valvivik-oci-test/demo.apk"), "com.example.ocidemo", 5, "5.0");
        RegistryHost.publish("tools/demo:1.0", apk.getPath());
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject result = install(client, "1.0");
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals("com.example.ocidemo", result.getString("packageName"));
        String store = new String(Files.readAllBytes(new File(AppsTest.STUB_STATE, "pm/packages").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(store, store.contains("com.example.ocidemo\t5\t5.0\t"));

        client.send("{\"type\":\"clearApkCache\",\"requestId\":\"c1\"}");
        JSONObject cleared = client.await("clearApkCacheResult", 10_000).getJSONObject("data");
        assertTrue(cleared.toString(), cleared.getInt("count") >= 1 && cleared.getLong("size") >= apk.length());
        client.closeBlocking();
    }

    @Test
    public void aWrongDigestAndAnUnknownTagAreRefused() throws Exception {
        File apk = TestApks.write(new File("/tmp/valvivik-oci-test/bad.apk"), "com.example.ocibad", 1, "1.0");
        RegistryHost.publish("tools/demo:bad", apk.getPath());
        // The registry's stored layer no longer holds the bytes its digest names.
        String digest = sha256(Files.readAllBytes(apk.toPath()));
        Files.write(Paths.get(RegistryHost.DIR, "docker/registry/v2/blobs/sha256", digest.substring(0, 2), digest, "data"),
                "other bytes".getBytes(StandardCharsets.UTF_8));
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject wrong = install(client, "bad");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("DIGEST_MISMATCH", wrong.getString("error"));

        JSONObject unknown = install(client, "missing");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("TAG_NOT_FOUND", unknown.getString("error"));
        client.closeBlocking();
    }
}
