package com.valvivik.scrcpy.host;

import android.os.StatFs;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Host part of the test machine: StatFs reports the figures of the file system that holds the
 * path on this machine (statvfs), as the device's kernel does.
 */
@Implements(StatFs.class)
public class HostStatFs extends ShadowStatFs {

    private long blockSize;
    private long blocks;
    private long freeBlocks;
    private long availableBlocks;

    @Override
    @Implementation
    protected void __constructor__(String path) {
        restat(path);
    }

    @Override
    @Implementation
    protected void restat(String path) {
        try {
            FileStore store = Files.getFileStore(Paths.get(path));
            blockSize = store.getBlockSize();
            blocks = store.getTotalSpace() / blockSize;
            freeBlocks = store.getUnallocatedSpace() / blockSize;
            availableBlocks = store.getUsableSpace() / blockSize;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + path, e);
        }
    }

    @Override
    @Implementation
    protected int getBlockSize() {
        return (int) blockSize;
    }

    @Override
    @Implementation
    protected long getBlockSizeLong() {
        return blockSize;
    }

    @Override
    @Implementation
    protected int getBlockCount() {
        return (int) blocks;
    }

    @Override
    @Implementation
    protected long getBlockCountLong() {
        return blocks;
    }

    @Override
    @Implementation
    protected int getFreeBlocks() {
        return (int) freeBlocks;
    }

    @Override
    @Implementation
    protected long getFreeBlocksLong() {
        return freeBlocks;
    }

    @Override
    @Implementation
    protected int getAvailableBlocks() {
        return (int) availableBlocks;
    }

    @Override
    @Implementation
    protected long getAvailableBlocksLong() {
        return availableBlocks;
    }

    @Override
    @Implementation
    protected long getFreeBytes() {
        return freeBlocks * blockSize;
    }

    @Override
    @Implementation
    protected long getAvailableBytes() {
        return availableBlocks * blockSize;
    }

    @Override
    @Implementation
    protected long getTotalBytes() {
        return blocks * blockSize;
    }
}
