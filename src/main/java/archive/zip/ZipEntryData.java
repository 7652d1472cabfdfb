package archive.zip;

/**
 * Immutable value. Each field takes the constructor argument in the same position.
 */
public final class ZipEntryData {

    public final long offset;
    public final long compressedBytes;
    public final long uncompressedBytes;
    public final boolean encrypted;

    public ZipEntryData(long recoveryLowerBoundExclusive, long compressedSize, long uncompressedSize, boolean dataDescriptor) {
        this.offset = recoveryLowerBoundExclusive;
        this.compressedBytes = compressedSize;
        this.uncompressedBytes = uncompressedSize;
        this.encrypted = dataDescriptor;
    }
}
