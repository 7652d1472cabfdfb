package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.service.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpRequestParseTest {

    private static HttpRequest parse(String raw) throws Exception {
        return ScrcpyUtils.parseHttpRequest(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void requestLineAndHeadersAreSplit() throws Exception {
        HttpRequest req = parse("POST /upload?filename=a.apk&autoInstall=true HTTP/1.1\r\n"
                + "Content-Length: 12\r\nRange: bytes=0-\r\n\r\nbody");
        assertEquals("POST", req.method);
        assertEquals("/upload", req.path);
        assertEquals("filename=a.apk&autoInstall=true", req.query);
        assertEquals("12", req.headers.get("content-length"));
        assertEquals("bytes=0-", req.headers.get("range"));
        assertNull(parse("GET /download? HTTP/1.1\r\n\r\n").query);
        assertNull(parse(""));
    }

    @Test
    public void connectionLostInsideHeadersIsEof() throws Exception {
        try {
            parse("GET /download HTTP/1.1\r\nHost: x\r\n");
            fail("parsed a cut request");
        } catch (EOFException expected) {
        }
    }
}
