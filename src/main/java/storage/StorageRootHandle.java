/*
 * Pairs a File with the StorageRoot it belongs to and a caller-supplied stamp, caching the root's
 * instance key in key.
 */
package storage;

import java.io.File;

/**
 * 存储根目录句柄。
 */
public final class StorageRootHandle {
    public final java.io.File file;
    public final StorageRoot root;
    public final long stamp;
    public final String key;

    public StorageRootHandle(java.io.File file, StorageRoot root, long stamp) {
        this.file = file;
        this.root = root;
        this.stamp = stamp;
        this.key = root.instanceKey;
    }
}
