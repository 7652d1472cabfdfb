/*
 * Immutable description of one ZIP entry: its name, whether it is a directory, its compression
 * method code, and its compressed and uncompressed sizes.
 */
package archive.zip;

public final class ZipEntryInfo {

    public final String name;
    public final boolean directory;
    public final int compressionMethod;
    public final long compressedSize;
    public final long uncompressedSize;

    public ZipEntryInfo(String name, boolean directory, int method, long compressedSize, long uncompressedSize) {
        this.name = name;
        this.directory = directory;
        this.compressionMethod = method;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
    }
}
