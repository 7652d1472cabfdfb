package com.valvivik.scrcpy.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import storage.StorageRootProvider;

/**
 * Host part of the device's shared storage for the file tests: StatFs figures for /sdcard as the
 * device reports them and /storage/emulated/0 as Environment's external storage (Robolectric resets
 * both after each test), and a fresh folder per test.
 */
public final class SharedStorageHost {

    private SharedStorageHost() {
    }

    /**
     * Registers 4 GiB free on the shared storage, makes it the external storage directory as on the
     * device, and returns a new empty folder under /sdcard.
     */
    public static File prepare(String name) throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        for (String path : new String[]{"/sdcard", "/storage/emulated/0", new File("/sdcard").getCanonicalPath()}) {
            ShadowStatFs.registerStats(path, 1 << 21, 1 << 20, 1 << 20);
        }
        // The watcher may have scanned between tests, while no figures were registered.
        StorageRootProvider.INSTANCE.refreshSnapshot(false);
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
