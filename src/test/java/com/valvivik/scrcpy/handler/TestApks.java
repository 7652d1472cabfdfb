package com.valvivik.scrcpy.handler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes minimal APKs: a zip holding a binary AndroidManifest.xml with package, versionCode and
 * versionName and, if asked, an application (label, icon) with one activity answering MAIN with the
 * given categories. The icon is res/drawable/icon.png, resource 0x7f010000 in resources.arsc.
 */
final class TestApks {

    static final int ICON = 0x7f010000;

    private TestApks() {
    }

    static File write(File file, String packageName, int versionCode, String versionName) throws Exception {
        return write(file, packageName, versionCode, versionName, null, false, null);
    }

    static File write(File file, String packageName, int versionCode, String versionName, String label,
                      boolean icon, String activity, String... categories) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest(packageName, versionCode, versionName, label, icon, activity, categories));
            zip.closeEntry();
            if (icon) {
                zip.putNextEntry(new ZipEntry("resources.arsc"));
                zip.write(resources(packageName));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("res/drawable/icon.png"));
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, 48, 48, filled(48 * 48, 0xff3366cc), 0, 48);
                ImageIO.write(image, "png", zip);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** An APK built by aapt whose label is the string resource app_name, as apps declare it, with one activity. */
    static File writeWithResourceLabel(File file, String packageName, String label, String category) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("apk").toFile();
        File values = new File(dir, "res/values");
        values.mkdirs();
        java.nio.file.Files.write(new File(values, "strings.xml").toPath(), ("<resources><string name=\"app_name\">"
                + label + "</string></resources>").getBytes(StandardCharsets.UTF_8));
        java.nio.file.Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName + "\" android:versionCode=\"1\""
                + " android:versionName=\"1.0\"><application android:label=\"@string/app_name\"><activity android:name="
                + "\".Main\" android:exported=\"true\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"" + category + "\"/></intent-filter></activity></application></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        file.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + file);
        }
        return file;
    }

    private static int[] filled(int n, int argb) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, argb);
        return pixels;
    }

    private static byte[] manifest(String packageName, int versionCode, String versionName, String label,
                                   boolean icon, String activity, String[] categories) {
        Xml xml = new Xml();
        xml.start("manifest", "versionCode", 0x10, versionCode, "versionName", 0x03, versionName,
                "package", 0x03, packageName);
        if (label != null || activity != null) {
            xml.start("application", "label", 0x03, label == null ? packageName : label,
                    "icon", icon ? 0x01 : 0x03, icon ? ICON : null);
            if (activity != null) {
                xml.start("activity", "name", 0x03, activity, "exported", 0x12, -1);
                xml.start("intent-filter");
                xml.start("action", "name", 0x03, "android.intent.action.MAIN");
                xml.end("action");
                for (String category : categories) {
                    xml.start("category", "name", 0x03, category);
                    xml.end("category");
                }
                xml.end("intent-filter");
                xml.end("activity");
            }
            xml.end("application");
        }
        xml.end("manifest");
        return xml.finish();
    }

    /** A resource table of one package (0x7f) whose drawable/icon is res/drawable/icon.png. */
    private static byte[] resources(String packageName) {
        byte[] values = pool(List.of("res/drawable/icon.png"));
        byte[] types = pool(List.of("drawable"));
        byte[] keys = pool(List.of("icon"));
        ByteBuffer spec = le(20);
        spec.putShort((short) 0x0202).putShort((short) 16).putInt(20).put((byte) 1).put((byte) 0).putShort((short) 0)
                .putInt(1).putInt(0);
        ByteBuffer type = le(84 + 4 + 16);
        type.putShort((short) 0x0201).putShort((short) 84).putInt(84 + 4 + 16).put((byte) 1).put((byte) 0)
                .putShort((short) 0).putInt(1).putInt(88).putInt(64).position(84);
        type.putInt(0).putShort((short) 8).putShort((short) 0).putInt(0).putShort((short) 8).put((byte) 0)
                .put((byte) 0x03).putInt(0);
        int packageSize = 288 + types.length + keys.length + 20 + type.capacity();
        ByteBuffer pkg = le(packageSize);
        pkg.putShort((short) 0x0200).putShort((short) 288).putInt(packageSize).putInt(0x7f);
        for (int i = 0; i < 128; i++) {
            pkg.putChar(i < packageName.length() ? packageName.charAt(i) : 0);
        }
        pkg.putInt(288).putInt(1).putInt(288 + types.length).putInt(1).putInt(0);
        pkg.put(types).put(keys).put(spec.array()).put(type.array());
        int total = 12 + values.length + packageSize;
        ByteBuffer table = le(total);
        table.putShort((short) 0x0002).putShort((short) 12).putInt(total).putInt(1).put(values).put(pkg.array());
        return table.array();
    }

    /** A UTF-8 string pool chunk. */
    private static byte[] pool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = data.size();
            byte[] b = strings.get(i).getBytes(StandardCharsets.UTF_8);
            data.write(b.length);
            data.write(b.length);
            data.write(b, 0, b.length);
            data.write(0);
        }
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        int header = 28 + 4 * offsets.length;
        ByteBuffer pool = le(header + data.size());
        pool.putShort((short) 0x0001).putShort((short) 28).putInt(header + data.size())
                .putInt(offsets.length).putInt(0).putInt(0x100).putInt(header).putInt(0);
        for (int offset : offsets) {
            pool.putInt(offset);
        }
        pool.put(data.toByteArray());
        return pool.array();
    }

    /** Binary XML; the first attribute names carry their framework resource ids, as the compiler writes them. */
    private static final class Xml {
        static final String[] NAMES = {"label", "icon", "name", "exported", "versionCode", "versionName"};
        static final int[] IDS = {0x01010001, 0x01010002, 0x01010003, 0x01010010, 0x0101021b, 0x0101021c};
        static final String URI = "http://schemas.android.com/apk/res/android";
        final List<String> strings = new ArrayList<>(Arrays.asList(NAMES));
        final List<byte[]> chunks = new ArrayList<>();

        Xml() {
            chunks.add(null);
            chunks.add(namespace(0x0100));
        }

        int str(String s) {
            int i = strings.indexOf(s);
            if (i < 0) {
                strings.add(s);
                i = strings.size() - 1;
            }
            return i;
        }

        /** attrs: name, value type, value (a String or an int; null leaves the attribute out). */
        void start(String element, Object... attrs) {
            List<Object[]> kept = new ArrayList<>();
            for (int i = 0; i < attrs.length; i += 3) {
                if (attrs[i + 2] != null) {
                    kept.add(new Object[]{attrs[i], attrs[i + 1], attrs[i + 2]});
                }
            }
            ByteBuffer b = le(36 + 20 * kept.size());
            b.putShort((short) 0x0102).putShort((short) 16).putInt(b.capacity()).putInt(1).putInt(-1)
                    .putInt(-1).putInt(str(element)).putShort((short) 20).putShort((short) 20)
                    .putShort((short) kept.size()).putShort((short) 0).putShort((short) 0).putShort((short) 0);
            for (Object[] a : kept) {
                String name = (String) a[0];
                int type = (Integer) a[1];
                boolean text = a[2] instanceof String;
                int value = text ? str((String) a[2]) : (Integer) a[2];
                b.putInt(Arrays.asList(NAMES).contains(name) ? str(URI) : -1).putInt(str(name))
                        .putInt(text ? value : -1).putShort((short) 8).put((byte) 0).put((byte) type).putInt(value);
            }
            chunks.add(b.array());
        }

        void end(String element) {
            ByteBuffer b = le(24);
            b.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(str(element));
            chunks.add(b.array());
        }

        private byte[] namespace(int kind) {
            ByteBuffer b = le(24);
            b.putShort((short) kind).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(str("android"))
                    .putInt(str(URI));
            return b.array();
        }

        byte[] finish() {
            chunks.add(namespace(0x0101));
            ByteBuffer resMap = le(8 + 4 * IDS.length);
            resMap.putShort((short) 0x0180).putShort((short) 8).putInt(resMap.capacity());
            for (int id : IDS) {
                resMap.putInt(id);
            }
            byte[] pool = pool(strings);
            chunks.set(0, pool);
            chunks.add(1, resMap.array());
            int total = 8;
            for (byte[] c : chunks) {
                total += c.length;
            }
            ByteBuffer out = le(total);
            out.putShort((short) 0x0003).putShort((short) 8).putInt(total);
            for (byte[] c : chunks) {
                out.put(c);
            }
            return out.array();
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
