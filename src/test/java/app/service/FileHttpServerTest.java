package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHttpServerTest {
    private FileHttpServer server;

    @Before
    public void startServer() throws Exception {
        server = new FileHttpServer();
        server.start();
        assertTrue(server.startLatch.await(3, TimeUnit.SECONDS));
        assertTrue("HTTP 未监听: " + server.lastError, server.running && server.stopping && server.serverSocket != null);
    }

    @After
    public void stopServer() throws Exception {
        server.running = false;
        server.stopping = false;
        if (server.serverSocket != null) server.serverSocket.close();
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

    @Test
    public void downloadStreamsTheFileAndMissingPathIs404() throws Exception {
        File dir = new File("/data/local/tmp/valvivik/test-http");
        dir.mkdirs();
        File file = new File(dir, "hello.bin");
        byte[] content = "hello over http".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);

        HttpURLConnection ok = open("/download?path=" + URLEncoder.encode(file.getPath(), "UTF-8"));
        assertEquals(200, ok.getResponseCode());
        assertArrayEquals(content, readAll(ok.getInputStream()));

        String missing = new File(dir, "missing.bin").getPath();
        HttpURLConnection notFound = open("/download?path=" + URLEncoder.encode(missing, "UTF-8"));
        assertEquals(404, notFound.getResponseCode());
        JSONObject error = new JSONObject(new String(readAll(notFound.getErrorStream()), StandardCharsets.UTF_8));
        assertFalse(error.getBoolean("ok"));
        assertEquals("文件不存在: " + missing, error.getString("error"));
        file.delete();
    }

    @Test
    public void legacyUploadLandsInTheDefaultFolder() throws Exception {
        String name = "upload-" + System.nanoTime() + ".txt";
        byte[] body = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = open("/upload?filename=" + name);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, conn.getResponseCode());
        JSONObject result = new JSONObject(new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        File saved = new File("/sdcard/Download/valvivik", name);
        assertEquals(saved.getPath(), result.getString("savedPath"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        saved.delete();
    }
}
