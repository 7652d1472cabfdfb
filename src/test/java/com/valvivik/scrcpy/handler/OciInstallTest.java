package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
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

    @Test
    public void aRegistryThatAsksForATokenIsPulledWithOneAndARefusedTokenFails() throws Exception {
        byte[] apk = Files.readAllBytes(TestApks.write(new File("/tmp/valvivik-oci-test/auth.apk"),
                "com.example.ociauth", 1, "1.0").toPath());
        String digest = "sha256:" + sha256(apk);
        byte[] manifest = new JSONObject().put("schemaVersion", 2).put("layers", new org.json.JSONArray().put(new JSONObject()
                .put("mediaType", "application/vnd.android.package-archive").put("digest", digest).put("size", apk.length)
                .put("annotations", new JSONObject().put("org.opencontainers.image.title", "auth.apk"))))
                .toString().getBytes(StandardCharsets.UTF_8);
        RegistryHost.stop();
        // A registry such as a public one: every pull first needs an anonymous token from its realm.
        HttpServer registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 19878), 0);
        registry.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = new byte[0];
            int code = 200;
            if (path.equals("/token")) {
                code = query.contains("scope=repository:tools/demo:pull") ? 200 : 403;
                body = "{\"token\":\"t1\"}".getBytes(StandardCharsets.UTF_8);
            } else if (!"Bearer t1".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                String scope = path.contains("/denied/") ? "repository:tools/denied:push" : "repository:tools/demo:pull";
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Bearer realm=\"http://127.0.0.1:19878/token\",service=\"test\",scope=\"" + scope + "\"");
            } else {
                body = path.endsWith("/manifests/1.0") ? manifest : path.endsWith("/blobs/" + digest) ? apk : body;
                code = body.length == 0 ? 404 : 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        registry.start();
        ServerHarness.Client client = new ServerHarness.Client();
        try {
            JSONObject pulled = install(client, "1.0");
            assertTrue(pulled.toString(), pulled.getBoolean("ok"));
            assertEquals("com.example.ociauth", pulled.getString("packageName"));

            client.send("{\"type\":\"ociInstallApk\",\"requestId\":\"o-denied\",\"data\":"
                    + "{\"namespace\":\"tools\",\"name\":\"denied\",\"tag\":\"1.0\"}}");
            JSONObject refused = client.await("ociInstallApkResult", 30_000).getJSONObject("data");
            assertFalse(refused.getBoolean("ok"));
            assertEquals("AUTH_FAILED", refused.getString("error"));
        } finally {
            client.closeBlocking();
            registry.stop(0);
            RegistryHost.start();
        }
    }
}
