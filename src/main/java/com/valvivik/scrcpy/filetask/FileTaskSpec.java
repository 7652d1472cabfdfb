/*
 * Immutable description of one file task: the target file, whether to overwrite it, and whether to
 * create missing parent directories.
 */
package com.valvivik.scrcpy.filetask;

import java.io.File;

public final class FileTaskSpec {
    public final File file;
    public final boolean overwrite;
    public final boolean createParents;

    public FileTaskSpec(File file, boolean overwrite, boolean createParents) {
        this.file = file;
        this.overwrite = overwrite;
        this.createParents = createParents;
    }
}
