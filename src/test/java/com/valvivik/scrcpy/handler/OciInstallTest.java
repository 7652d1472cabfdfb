package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valvivik.scrcpy.ServerHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OciInstallTest {

    private HttpServer registry;
    private final Map<String, byte[]> routes = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registry.createContext("/", exchange -> {
            byte[] body = routes.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        registry.start();
    }

    @After
    public void tearDown() {
        registry.stop(0);
    }

    /** Serves tag's manifest naming the blob under the given digest, and the APK under blobDigest. */
    private void publish(String tag, byte[] apk, String manifestDigest, String blobDigest) {
        routes.put("/v2/tools/demo/manifests/" + tag, ("{\"schemaVersion\":2,\"mediaType\":\"application/vnd.oci.image.manifest.v1+json\","
                + "\"layers\":[{\"mediaType\":\"application/vnd.android.package-archive\",\"digest\":\"" + manifestDigest
                + "\",\"size\":" + apk.length + "}]}").getBytes(StandardCharsets.UTF_8));
        routes.put("/v2/tools/demo/blobs/" + blobDigest, apk);
    }

    private JSONObject install(ServerHarness.Client client, String tag) throws Exception {
        client.send("{\"type\":\"ociInstallApk\",\"requestId\":\"o-" + tag + "\",\"data\":{\"registry\":\"http://127.0.0.1:"
                + registry.getAddress().getPort() + "\",\"namespace\":\"tools\",\"name\":\"demo\",\"tag\":\"" + tag + "\"}}");
        return client.await("ociInstallApkResult", 30_000).getJSONObject("data");
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("sha256:");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void anApkIsInstalledFromTheRegistryAndTheCacheCleared() throws Exception {
        byte[] apk = Files.readAllBytes(TestApks.write(new File("/tmp/valvivik-oci-test/demo.apk"),
                "com.example.ocidemo", 5, "5.0").toPath());
        publish("1.0", apk, sha256(apk), sha256(apk));
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject result = install(client, "1.0");
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals("com.example.ocidemo", result.getString("packageName"));
        String store = new String(Files.readAllBytes(new File(AppsTest.STUB_STATE, "pm/packages").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(store, store.contains("com.example.ocidemo\t5\t5.0\t"));

        client.send("{\"type\":\"clearApkCache\",\"requestId\":\"c1\"}");
        JSONObject cleared = client.await("clearApkCacheResult", 10_000).getJSONObject("data");
        assertTrue(cleared.toString(), cleared.getInt("count") >= 1 && cleared.getLong("size") >= apk.length);
        client.closeBlocking();
    }

    @Test
    public void aWrongDigestAndAnUnknownTagAreRefused() throws Exception {
        byte[] apk = Files.readAllBytes(TestApks.write(new File("/tmp/valvivik-oci-test/bad.apk"),
                "com.example.ocibad", 1, "1.0").toPath());
        String claimed = sha256("other bytes".getBytes(StandardCharsets.UTF_8));
        publish("bad", apk, claimed, claimed);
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
