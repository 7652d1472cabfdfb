package com.valvivik.scrcpy.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GatewayWorkerVideoBridgeTest {

    @Test
    public void frameDecodesToWhatWasSent() {
        byte[] payload = new byte[]{0, 1, 2, (byte) 0xFF};
        byte[] wire = GatewayWorkerVideoBridge.encode("gen-1", "remote-1", "screen-1", "cloudflare_relay",
                "screenVideoDatagram;delivery=reliable;critical=key;bootstrapId=7", payload);
        GatewayWorkerVideoBridge.VideoFrame frame = GatewayWorkerVideoBridge.decode(wire);
        assertEquals("gen-1", frame.generation);
        assertEquals("remote-1", frame.remoteSessionId);
        assertEquals("screen-1", frame.screenSessionId);
        assertEquals("cloudflare_relay", frame.transport);
        assertEquals("screenVideoDatagram;delivery=reliable;critical=key;bootstrapId=7", frame.streamKind);
        assertArrayEquals(payload, frame.payload);
    }

    @Test
    public void otherBinaryRepliesAreNotVideo() {
        assertNull(GatewayWorkerVideoBridge.decode(new byte[]{0x01, 0x12, 0, 0}));
        assertNull(GatewayWorkerVideoBridge.decode("GWR1{}".getBytes(StandardCharsets.UTF_8)));
        byte[] truncated = GatewayWorkerVideoBridge.encode("g", "r", "s", "p2p", "k", new byte[0]);
        byte[] cut = new byte[truncated.length - 3];
        System.arraycopy(truncated, 0, cut, 0, cut.length);
        assertNull(GatewayWorkerVideoBridge.decode(cut));
    }
}
