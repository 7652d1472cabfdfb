/*
 * Immutable value tying an archive entry's name, index and label to a byte range (offset and size)
 * inside a source file.
 */
package archive.zip;

import java.io.File;

public final class EntryRecord {
    public final File file;
    public final String name;
    public final int index;
    public final String label;
    public final long offset, size;

    public EntryRecord(File file, String name, int index, String label, long offset, long size) {
        this.file = file;
        this.name = name;
        this.index = index;
        this.label = label;
        this.offset = offset;
        this.size = size;
    }
}
