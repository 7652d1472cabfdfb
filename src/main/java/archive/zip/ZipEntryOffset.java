/*
 * Holds one offset into the archive; each constructor keeps only its first argument.
 */
package archive.zip;

public final class ZipEntryOffset {

    public final long offset;

    public ZipEntryOffset(long headerOffset, long localHeaderOffset) {
        this.offset = headerOffset;
    }

    public ZipEntryOffset(long compressedDataOffset, boolean encrypted) {
        this.offset = compressedDataOffset;
    }
}
