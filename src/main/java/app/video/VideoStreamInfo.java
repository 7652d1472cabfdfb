package app.video;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizer of the screen server's video stream: a 12-byte codec header (codec id, width,
 * height, big-endian), then packets of a 12-byte header (pts with bit 63 = config and bit 62 =
 * key frame, then the size) and their data. Chunks may split units anywhere; each whole unit is
 * returned with its header bytes. A packet size of 0 or above 64 MiB marks the stream invalid.
 */
public final class VideoStreamInfo {
    public static final int HEADER_SIZE = 12;
    public static final int MAX_PACKET_SIZE = 64 * 1024 * 1024;
    public static final long FLAG_CONFIG = 1L << 63;
    public static final long FLAG_KEY_FRAME = 1L << 62;

    public int codecId;
    public int width;
    public int height;
    public boolean headerRead;
    public volatile boolean invalid;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public synchronized List<VideoUnit> push(byte[] chunk) {
        List<VideoUnit> units = new ArrayList<>();
        if (invalid || chunk == null || chunk.length == 0) {
            return units;
        }
        pending.write(chunk, 0, chunk.length);
        byte[] data = pending.toByteArray();
        int offset = 0;
        while (data.length - offset >= HEADER_SIZE) {
            if (!headerRead) {
                codecId = readInt(data, offset);
                width = readInt(data, offset + 4);
                height = readInt(data, offset + 8);
                headerRead = true;
                units.add(new VideoUnit(copy(data, offset, HEADER_SIZE), false, false, false, 0L));
                offset += HEADER_SIZE;
                continue;
            }
            long ptsAndFlags = ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xffffffffL);
            long size = readInt(data, offset + 8) & 0xffffffffL;
            if (size == 0 || size > MAX_PACKET_SIZE) {
                invalid = true;
                pending.reset();
                return units;
            }
            if (data.length - offset - HEADER_SIZE < size) {
                break;
            }
            boolean config = (ptsAndFlags & FLAG_CONFIG) != 0;
            boolean key = (ptsAndFlags & FLAG_KEY_FRAME) != 0;
            long ptsUs = ptsAndFlags & ~(FLAG_CONFIG | FLAG_KEY_FRAME);
            units.add(new VideoUnit(copy(data, offset, HEADER_SIZE + (int) size), true, config, key, config ? 0L : ptsUs));
            offset += HEADER_SIZE + (int) size;
        }
        pending.reset();
        pending.write(data, offset, data.length - offset);
        return units;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }
}
