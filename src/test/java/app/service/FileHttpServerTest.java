package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.StorageRootHandle;

@RunWith(RobolectricTestRunner.class)
public class FileHttpServerTest {
    private File dir;

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
        dir = new File("/sdcard/Download/http-test-" + System.nanoTime());
        assertTrue(dir.mkdirs());
    }

    @After
    public void clean() {
        for (File file : dir.listFiles()) file.delete();
        dir.delete();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static HttpURLConnection open(String pathAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:19872" + pathAndQuery).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        return conn;
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static HttpURLConnection post(String pathAndQuery, byte[] body) throws Exception {
        HttpURLConnection conn = open(pathAndQuery);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return conn;
    }

    @Test
    public void downloadReturnsTheFileBytes() throws Exception {
        File file = new File(dir, "hello.bin");
        byte[] content = "hello over http".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);

        HttpURLConnection ok = open("/download?path=" + enc(file.getPath()) + "&filename=saved.bin");
        assertEquals(200, ok.getResponseCode());
        assertArrayEquals(content, readAll(ok.getInputStream()));
    }

    @Test
    public void downloadOfMissingOrForbiddenPathGetsJsonError() throws Exception {
        String missing = new File(dir, "missing.bin").getPath();
        HttpURLConnection notFound = open("/download?path=" + enc(missing));
        assertEquals(404, notFound.getResponseCode());
        JSONObject error = new JSONObject(new String(readAll(notFound.getErrorStream()), StandardCharsets.UTF_8));
        assertFalse(error.getBoolean("ok"));
        assertEquals("文件不存在: " + missing, error.getString("error"));

        // A path outside the storage roots and the allowed folders is refused before any lookup.
        HttpURLConnection forbidden = open("/download?path=" + enc("/etc/hostname"));
        assertEquals(403, forbidden.getResponseCode());
    }

    @Test
    public void uploadLandsUnderTheTargetFolderWithoutClobbering() throws Exception {
        StorageRootHandle handle = SharedFilePathPolicy.resolveReadable(dir.getPath());
        String query = "/upload?filename=note.txt&targetDir=" + enc(dir.getPath())
                + "&uploadOwner=test-owner&conflictPolicy=auto_rename"
                + "&storageRootId=" + enc(handle.root.id)
                + "&storageInstanceToken=" + enc(handle.root.instanceToken())
                + "&storageGeneration=" + handle.stamp;
        byte[] first = "first".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection one = post(query + "&requestId=r-" + System.nanoTime(), first);
        assertEquals(200, one.getResponseCode());
        JSONObject saved = new JSONObject(new String(readAll(one.getInputStream()), StandardCharsets.UTF_8));
        File target = new File(saved.getString("savedPath"));
        assertEquals(dir.getCanonicalFile(), target.getParentFile().getCanonicalFile());
        assertEquals("note.txt", target.getName());
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));

        // The same name again is published beside it; the first file keeps its bytes.
        byte[] second = "second".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection two = post(query + "&requestId=r-" + System.nanoTime(), second);
        assertEquals(200, two.getResponseCode());
        JSONObject renamed = new JSONObject(new String(readAll(two.getInputStream()), StandardCharsets.UTF_8));
        assertTrue(renamed.getBoolean("renamed"));
        assertArrayEquals(second, Files.readAllBytes(new File(renamed.getString("savedPath")).toPath()));
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));
    }
}
