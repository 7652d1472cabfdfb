package archive.zip;

import java.io.File;

import org.json.JSONArray;

public final class ArchiveInfo {

    public final String path;
    public final boolean append;
    public final boolean compressed;
    public final long sizeBytes;
    public final long entryCount;
    public final JSONArray entries;
    public final int version;
    public final int attempts;
    public final int flags;

    public ArchiveInfo(String path, boolean append, boolean compressed, long sizeBytes, long entryCount,
                JSONArray entries, int version, int attempts, int flags) {
        this.path = path;
        this.append = append;
        this.compressed = compressed;
        this.sizeBytes = sizeBytes;
        this.entryCount = entryCount;
        this.entries = entries;
        this.version = version;
        this.attempts = attempts;
        this.flags = flags;
    }

    /**
     * A fresh record stores the absolute path, an empty entries array, version 1, zero attempts
     * and zero flags. The final field still lets the array contents change.
     */
    public static ArchiveInfo create(File file, boolean append, boolean compressed, long sizeBytes, long entryCount) {
        return new ArchiveInfo(file.getAbsolutePath(), append, compressed, sizeBytes, entryCount, new JSONArray(),
                1, 0, 0);
    }
}
