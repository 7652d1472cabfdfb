package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvivik.scrcpy.ServerHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    static final File STUB_STATE = new File(System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"));

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    static final File APKS = new File("/data/local/tmp/valvivik-test");

    /** Installs an APK through the server's installApk job, as a client does. */
    static void install(ServerHarness.Client client, File apk) throws Exception {
        JSONObject reply = client.request("{\"type\":\"installApk\",\"requestId\":\"i0\",\"apkPath\":\"" + apk + "\"}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
    }

    /** Sends a request whose work runs on the main looper, which is this test thread's, and waits for the frame. */
    static <T> T onMainLooper(ServerHarness.Client client, String json, java.util.concurrent.BlockingQueue<T> frames)
            throws Exception {
        client.send(json);
        T frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame = frames.poll(50, TimeUnit.MILLISECONDS);
        }
        return frame;
    }

    @Test
    public void listAppsListsTheInstalledLauncherAndTvApps() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        install(client, TestApks.writeWithResourceLabel(new File(APKS, "alpha.apk"), "com.example.alpha", "Alpha",
                "android.intent.category.LAUNCHER"));
        install(client, TestApks.write(new File(APKS, "tv.apk"), "com.example.tv", 1, "1.0", "Tv", false,
                ".Main", "android.intent.category.LEANBACK_LAUNCHER"));
        JSONObject reply = onMainLooper(client, "{\"type\":\"listApps\",\"requestId\":\"l1\"}", client.texts);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        String apps = reply.getJSONArray("data").toString();
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.alpha\"") && apps.contains("\"appName\":\"Alpha\""));
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.tv\""));
        client.closeBlocking();
    }

    @Test
    public void appIconsBinSendsTheIconTheApkDeclares() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        install(client, TestApks.write(new File(APKS, "iconic.apk"), "com.example.iconic", 1, "1.0", "Iconic", true,
                ".Main", "android.intent.category.LAUNCHER"));
        byte[] frame = onMainLooper(client,
                "{\"type\":\"appIconsBin\",\"requestId\":\"l2\",\"packages\":[\"com.example.iconic\"]}", client.binaries);
        assertTrue(frame != null && frame[0] == 1 && frame[1] == 1);
        int nameLen = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        assertEquals("com.example.iconic", new String(frame, 4, nameLen, StandardCharsets.UTF_8));
        int at = 4 + nameLen;
        int iconLen = ByteBuffer.wrap(frame, at, 4).getInt();
        assertTrue(iconLen > 8 && frame.length == at + 4 + iconLen);
        assertEquals("PNG", new String(frame, at + 5, 3, StandardCharsets.US_ASCII));
        client.closeBlocking();
    }

    @Test
    public void setDefaultHomeIsReadBackByGetDefaultHome() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        for (String name : new String[]{"homea", "homeb"}) {
            install(client, TestApks.write(new File(APKS, name + ".apk"), "com.example." + name, 1, "1.0", name, false,
                    ".Launcher", "android.intent.category.HOME", "android.intent.category.DEFAULT"));
        }
        String list = client.request("{\"type\":\"listHomeLaunchers\",\"requestId\":\"h0\"}")
                .getJSONObject("data").getJSONArray("launchers").toString();
        assertTrue(list, list.contains("\"com.example.homea.Launcher\"") && list.contains("\"com.example.homeb.Launcher\""));
        String current = client.request("{\"type\":\"getDefaultHome\",\"requestId\":\"h1\"}")
                .getJSONObject("data").getString("packageName");
        String other = "com.example.homea".equals(current) ? "com.example.homeb" : "com.example.homea";
        JSONObject set = client.request("{\"type\":\"setDefaultHome\",\"requestId\":\"h2\",\"mode\":\"silent\",\"packageName\":\""
                + other + "\",\"activityName\":\".Launcher\"}");
        assertTrue(set.toString(), set.getJSONObject("data").getBoolean("success"));
        JSONObject get = client.request("{\"type\":\"getDefaultHome\",\"requestId\":\"h3\"}");
        assertEquals(other, get.getJSONObject("data").getString("packageName"));
        client.closeBlocking();
    }

    @Test
    public void loadUrlStartsTheDeepLinkAndRefusesAMissingUrl() throws Exception {
        File started = new File(STUB_STATE, "am/started");
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject ok = client.request("{\"type\":\"loadUrl\",\"requestId\":\"u1\",\"url\":\"https://example.org/a b\"}");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        String log = new String(Files.readAllBytes(started.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("-d valvivik://webview?url=https%3A%2F%2Fexample.org%2Fa+b&autoFullScreen=false"));

        JSONObject missing = client.request("{\"type\":\"loadUrl\",\"requestId\":\"u2\",\"url\":\"\"}");
        assertFalse(missing.getBoolean("ok"));
        client.closeBlocking();
    }

    @Test
    public void installApkGoesThroughPmAndReportsAFailedInstall() throws Exception {
        File apk = TestApks.write(new File("/data/local/tmp/valvivik-test/app.apk"), "com.example.installed", 3, "3.0");
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject ok = client.request("{\"type\":\"installApk\",\"requestId\":\"i1\",\"apkPath\":\"" + apk + "\"}");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        String store = new String(Files.readAllBytes(new File(STUB_STATE, "pm/packages").toPath()), StandardCharsets.UTF_8);
        assertTrue(store, store.startsWith("com.example.installed\t") || store.contains("\ncom.example.installed\t"));

        // An APK uploaded over HTTP with autoInstall=true goes the same way.
        byte[] uploaded = Files.readAllBytes(TestApks.write(new File("/data/local/tmp/valvivik-test/up.apk"),
                "com.example.uploaded", 1, "1.0").toPath());
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:19872/upload?filename=up.apk&autoInstall=true&targetDir=apk").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setFixedLengthStreamingMode(uploaded.length);
        try (OutputStream out = http.getOutputStream()) {
            out.write(uploaded);
        }
        assertEquals(200, http.getResponseCode());
        store = new String(Files.readAllBytes(new File(STUB_STATE, "pm/packages").toPath()), StandardCharsets.UTF_8);
        assertTrue(store, store.contains("com.example.uploaded\t1\t1.0\t"));

        File broken = new File("/data/local/tmp/valvivik-test/broken.apk");
        Files.write(broken.toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        JSONObject failed = client.request("{\"type\":\"installApk\",\"requestId\":\"i2\",\"apkPath\":\"" + broken + "\"}");
        assertFalse(failed.getBoolean("ok"));
        assertEquals("INSTALL_FAILED", failed.getString("code"));
        client.closeBlocking();
    }
}
