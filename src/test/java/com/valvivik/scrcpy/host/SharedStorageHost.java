package com.valvivik.scrcpy.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** A fresh folder on the device's shared storage for each file test. */
public final class SharedStorageHost {

    private SharedStorageHost() {
    }

    /** Returns a new empty folder under /sdcard. */
    public static File prepare(String name) throws IOException {
        File folder = new File("/sdcard/ftest-" + name + "-" + Long.toHexString(System.nanoTime()));
        if (!folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        return folder;
    }

    public static void remove(File folder) throws IOException {
        if (folder == null || !folder.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
