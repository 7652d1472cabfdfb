package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valvivik.scrcpy.ServerHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    static final File STUB_STATE = new File(System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"));

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    /** Puts an app with one activity answering the given category into Robolectric's package manager. */
    static void addApp(String pkg, String label, String activity, String... categories) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ShadowPackageManager shadow = shadowOf(pm);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadow.installPackage(info);
        ComponentName cn = new ComponentName(pkg, activity);
        shadow.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        for (String c : categories) {
            filter.addCategory(c);
        }
        try {
            shadow.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void listAppsReturnsLaunchableAppsAndIconFrames() throws Exception {
        addApp("com.example.alpha", "Alpha", "com.example.alpha.Main", "android.intent.category.LAUNCHER");
        ServerHarness.Client client = new ServerHarness.Client();
        // The app manager queries the package manager on the main looper, which is this test thread's.
        client.send("{\"type\":\"listApps\",\"requestId\":\"l1\"}");
        JSONObject reply = null;
        for (int i = 0; i < 200 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = client.texts.poll(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONArray apps = reply.getJSONArray("data");
        boolean found = false;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            found |= "com.example.alpha".equals(app.getString("packageName")) && "Alpha".equals(app.getString("appName"));
        }
        assertTrue(apps.toString(), found);

        client.send("{\"type\":\"appIconsBin\",\"requestId\":\"l2\",\"packages\":[\"com.example.alpha\"]}");
        byte[] frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame = client.binaries.poll(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(frame != null && frame[0] == 1 && frame[1] == 1);
        int nameLen = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        assertEquals("com.example.alpha", new String(frame, 4, nameLen, StandardCharsets.UTF_8));
        client.closeBlocking();
    }

    @Test
    public void setDefaultHomeIsReadBackByGetDefaultHome() throws Exception {
        addApp("com.example.homea", "Home A", "com.example.homea.Launcher",
                "android.intent.category.HOME", "android.intent.category.DEFAULT");
        addApp("com.example.homeb", "Home B", "com.example.homeb.Launcher",
                "android.intent.category.HOME", "android.intent.category.DEFAULT");
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject list = client.request("{\"type\":\"listHomeLaunchers\",\"requestId\":\"h0\"}");
        assertEquals(list.toString(), 2, list.getJSONObject("data").getJSONArray("launchers").length());
        String current = client.request("{\"type\":\"getDefaultHome\",\"requestId\":\"h1\"}")
                .getJSONObject("data").getString("packageName");
        String other = "com.example.homea".equals(current) ? "com.example.homeb" : "com.example.homea";
        JSONObject set = client.request("{\"type\":\"setDefaultHome\",\"requestId\":\"h2\",\"packageName\":\""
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
