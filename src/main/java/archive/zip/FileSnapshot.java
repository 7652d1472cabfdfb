/*
 * Holds a file's identity and metadata from a StructStat (device, inode, mode, size, mtime), plus
 * a root instance token, a cleanup flag and a separately measured length, so the file can later be
 * checked for changes.
 */
package archive.zip;

import android.system.StructStat;

import java.io.File;

public final class FileSnapshot {
    public final File file;
    public final String instanceToken;
    public final boolean cleanupPending;
    public final long device, inode;
    public final int mode;
    public final long size, length, modifiedTime;

    public FileSnapshot(File file, String instanceToken, boolean cleanupPending, StructStat stat, long length) {
        this.file = file;
        this.instanceToken = instanceToken;
        this.cleanupPending = cleanupPending;
        this.device = stat.st_dev;
        this.inode = stat.st_ino;
        this.mode = stat.st_mode;
        this.size = stat.st_size;
        this.length = length;
        this.modifiedTime = stat.st_mtime;
    }

    /**
     * Only the five stat fields are compared; the token, the cleanup flag and the separate length
     * never affect the match.
     */
    public final boolean matchesStat(StructStat stat) {
        return device == stat.st_dev && inode == stat.st_ino
                && mode == stat.st_mode && size == stat.st_size
                && modifiedTime == stat.st_mtime;
    }
}
