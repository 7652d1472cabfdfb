package app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VideoStreamInfoTest {

    private static byte[] packet(long ptsAndFlags, int size) {
        ByteBuffer b = ByteBuffer.allocate(12 + size);
        b.putLong(ptsAndFlags).putInt(size);
        for (int i = 0; i < size; i++) b.put((byte) i);
        return b.array();
    }

    @Test
    public void cutsUnitsAcrossChunkBoundaries() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(ByteBuffer.allocate(12).putInt(0x68323634).putInt(1280).putInt(720).array());
        stream.write(packet(VideoStreamInfo.FLAG_CONFIG, 5));
        byte[] key = packet(VideoStreamInfo.FLAG_KEY_FRAME | 1000L, 300);
        stream.write(key);
        stream.write(packet(34000L, 40));
        byte[] all = stream.toByteArray();

        VideoStreamInfo info = new VideoStreamInfo();
        List<VideoUnit> units = new ArrayList<>();
        for (int i = 0; i < all.length; i += 7) {
            units.addAll(info.push(Arrays.copyOfRange(all, i, Math.min(all.length, i + 7))));
        }

        assertFalse(info.invalid);
        assertEquals(0x68323634, info.codecId);
        assertEquals(4, units.size());
        assertFalse(units.get(0).isFrame);
        assertTrue(units.get(1).isConfig);
        assertTrue(units.get(2).isKeyframe);
        assertEquals(1000L, units.get(2).ptsUs);
        assertArrayEquals(key, units.get(2).payload);
        assertFalse(units.get(3).isKeyframe || units.get(3).isConfig);
        assertEquals(34000L, units.get(3).ptsUs);
    }

    @Test
    public void zeroSizedPacketMarksStreamInvalid() {
        VideoStreamInfo info = new VideoStreamInfo();
        byte[] header = ByteBuffer.allocate(12).putInt(0x68323634).putInt(8).putInt(8).array();
        assertEquals(1, info.push(header).size());
        assertTrue(info.push(packet(0L, 0)).isEmpty());
        assertTrue(info.invalid);
        assertTrue(info.push(packet(1L, 4)).isEmpty());
    }
}
