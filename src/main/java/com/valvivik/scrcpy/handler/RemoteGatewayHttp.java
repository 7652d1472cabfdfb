/*
 * Sends a JSON body by HTTP POST and returns the status code with the response text decoded as
 * UTF-8. The short overload uses 5 s connect and 8 s read timeouts. The body is read from the
 * normal stream on 2xx and from the error stream otherwise, capped at 262,144 bytes, and the
 * connection is disconnected in every case.
 */
package com.valvivik.scrcpy.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class RemoteGatewayHttp {

    /**
     * Holds the HTTP status and the full decoded body; the fields are package-private.
     */
    public static final class Response {
        final int code;
        final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public RemoteGatewayHttp() {
    }

    public static Response post(String urlString, JSONObject requestBody) throws IOException {
        return post(urlString, requestBody, 5000, 8000);
    }

    public static Response post(String urlString, JSONObject requestBody,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        //noinspection deprecation
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);

            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            // Non-2xx codes use the error stream, because HttpURLConnection's getInputStream
            // throws for error statuses.
            InputStream inputStream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // getErrorStream can return null when the server sent no body, which yields an empty
            // body string.
            if (inputStream == null) {
                return new Response(code, "");
            }

            try (InputStream in = inputStream;
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds 256 KiB. Example:
                    // 260,000 bytes buffered plus a 4,096-byte read makes 264,096, which throws
                    // IllegalStateException, not IOException.
                    if (output.size() + read > 262144) {
                        throw new IllegalStateException("网关响应过大");
                    }
                    output.write(buffer, 0, read);
                }
                return new Response(code, new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
