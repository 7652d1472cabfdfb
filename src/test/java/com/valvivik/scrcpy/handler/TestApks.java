package com.valvivik.scrcpy.handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a minimal APK: a zip holding a binary AndroidManifest.xml with package, versionCode and versionName. */
final class TestApks {

    private TestApks() {
    }

    static File write(File file, String packageName, int versionCode, String versionName) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest(packageName, versionCode, versionName));
            zip.closeEntry();
        }
        return file;
    }

    private static byte[] manifest(String packageName, int versionCode, String versionName) {
        String[] strings = {"versionCode", "versionName", "android", "http://schemas.android.com/apk/res/android",
                "package", "manifest", packageName, versionName};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = data.size();
            byte[] b = strings[i].getBytes(StandardCharsets.UTF_8);
            data.write(b.length);
            data.write(b.length);
            data.write(b, 0, b.length);
            data.write(0);
        }
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        int poolHeader = 28 + 4 * strings.length;
        ByteBuffer pool = le(poolHeader + data.size());
        pool.putShort((short) 0x0001).putShort((short) 28).putInt(poolHeader + data.size())
                .putInt(strings.length).putInt(0).putInt(0x100).putInt(poolHeader).putInt(0);
        for (int offset : offsets) {
            pool.putInt(offset);
        }
        pool.put(data.toByteArray());

        ByteBuffer resMap = le(16);
        resMap.putShort((short) 0x0180).putShort((short) 8).putInt(16).putInt(0x0101021b).putInt(0x0101021c);
        ByteBuffer startNs = le(24);
        startNs.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
        ByteBuffer start = le(36 + 3 * 20);
        start.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 3 * 20).putInt(1).putInt(-1)
                .putInt(-1).putInt(5).putShort((short) 20).putShort((short) 20).putShort((short) 3)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        attr(start, 3, 0, -1, 0x10, versionCode);
        attr(start, 3, 1, 7, 0x03, 7);
        attr(start, -1, 4, 6, 0x03, 6);
        ByteBuffer end = le(24);
        end.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(5);
        ByteBuffer endNs = le(24);
        endNs.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);

        ByteBuffer[] chunks = {pool, resMap, startNs, start, end, endNs};
        int total = 8;
        for (ByteBuffer c : chunks) {
            total += c.capacity();
        }
        ByteBuffer out = le(total);
        out.putShort((short) 0x0003).putShort((short) 8).putInt(total);
        for (ByteBuffer c : chunks) {
            out.put(c.array());
        }
        return out.array();
    }

    private static void attr(ByteBuffer b, int ns, int name, int raw, int type, int value) {
        b.putInt(ns).putInt(name).putInt(raw).putShort((short) 8).put((byte) 0).put((byte) type).putInt(value);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
