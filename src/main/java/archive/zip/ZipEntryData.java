package archive.zip;

/**
 * Immutable end-of-central-directory values. Each field takes the constructor argument in the
 * same position.
 */
public final class ZipEntryData {

    public final long totalEntries;
    public final long centralDirectorySize;
    public final long centralDirectoryOffset;
    public final boolean zip64;

    public ZipEntryData(long totalEntries, long centralDirectorySize, long centralDirectoryOffset, boolean zip64) {
        this.totalEntries = totalEntries;
        this.centralDirectorySize = centralDirectorySize;
        this.centralDirectoryOffset = centralDirectoryOffset;
        this.zip64 = zip64;
    }
}
