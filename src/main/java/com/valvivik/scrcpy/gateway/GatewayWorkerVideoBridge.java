package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;

/**
 * Binary wire format of the video frames the main process sends to the gateway worker over the
 * worker's WebSocket: "GWV1", then generation, remoteSessionId, screenSessionId, transport and
 * streamKind as u16-length UTF-8 strings, then the payload to the end of the frame.
 */
public final class GatewayWorkerVideoBridge {
    private static final byte[] MAGIC = new byte[]{'G', 'W', 'V', '1'};

    /**
     * One decoded frame. transport is "p2p" or "cloudflare_relay".
     */
    public static final class VideoFrame {
        public final String generation;
        public final String remoteSessionId;
        public final String screenSessionId;
        public final String transport;
        public final String streamKind;
        public final byte[] payload;

        VideoFrame(String generation, String remoteSessionId, String screenSessionId, String transport,
                   String streamKind, byte[] payload) {
            this.generation = generation;
            this.remoteSessionId = remoteSessionId;
            this.screenSessionId = screenSessionId;
            this.transport = transport;
            this.streamKind = streamKind;
            this.payload = payload;
        }
    }

    private GatewayWorkerVideoBridge() {
    }

    /**
     * The four strings are those of the sink's GatewayConnectionRecord (prefix, suffix, tag,
     * message): the worker generation, the remote session, the transport and the attach request
     * id, which stays on the main side. Returns false when the socket is closed or the send fails.
     */
    public static boolean sendVideoFrame(WebSocket socket, String generation, String remoteSessionId,
                                         String transport, String bridgeRequestId, String screenSessionId,
                                         String streamKind, byte[] payload) {
        if (socket == null || !socket.isOpen() || payload == null) {
            return false;
        }
        try {
            socket.send(encode(generation, remoteSessionId, screenSessionId, transport, streamKind, payload));
            return true;
        } catch (Exception e) {
            Logger.warn("GatewayWorkerVideoBridge 发送视频帧失败 bridgeRequestId=" + bridgeRequestId
                    + " bytes=" + payload.length + ": " + e.getMessage());
            return false;
        }
    }

    static byte[] encode(String generation, String remoteSessionId, String screenSessionId, String transport,
                         String streamKind, byte[] payload) {
        byte[][] fields = new byte[][]{
                utf8(generation), utf8(remoteSessionId), utf8(screenSessionId), utf8(transport), utf8(streamKind)
        };
        int size = MAGIC.length + payload.length;
        for (byte[] field : fields) {
            if (field.length > 0xFFFF) {
                throw new IllegalArgumentException("视频帧字段过长: " + field.length);
            }
            size += 2 + field.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(MAGIC);
        for (byte[] field : fields) {
            buffer.putShort((short) field.length);
            buffer.put(field);
        }
        buffer.put(payload);
        return buffer.array();
    }

    /**
     * Returns null for any frame that is not a video frame of this format, so the caller can treat
     * it as another binary message.
     */
    public static VideoFrame decode(byte[] frame) {
        if (frame == null || frame.length < MAGIC.length) {
            return null;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (frame[i] != MAGIC[i]) {
                return null;
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        buffer.position(MAGIC.length);
        String[] fields = new String[5];
        for (int i = 0; i < fields.length; i++) {
            if (buffer.remaining() < 2) {
                return null;
            }
            int length = buffer.getShort() & 0xFFFF;
            if (buffer.remaining() < length) {
                return null;
            }
            fields[i] = new String(frame, buffer.position(), length, StandardCharsets.UTF_8);
            buffer.position(buffer.position() + length);
        }
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        return new VideoFrame(fields[0], fields[1], fields[2], fields[3], fields[4], payload);
    }

    private static byte[] utf8(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }
}
