/*
 * Immutable pairing of a File with a boolean flag set at construction.
 */
package app.batchdelete;

import java.io.File;

public final class FileRef {
    public final File file;
    public final boolean flag;

    public FileRef(File file, boolean flag) {
        this.file = file;
        this.flag = flag;
    }
}
