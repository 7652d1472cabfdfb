package archive.zip;

/** Uncompressed and compressed size of one central-directory entry, after the ZIP64 extra field is applied. */
public final class ZipEntrySizes {

    public final long uncompressedSize;
    public final long compressedSize;

    public ZipEntrySizes(long uncompressedSize, long compressedSize) {
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
    }
}
