/*
 * Copies an Android StructStat into immutable fields and derives directory, regular-file and
 * symlink flags from its mode bits.
 */
package app.batchdelete;

import android.system.OsConstants;
import android.system.StructStat;

public final class FileStat {
    public final long device;
    public final long inode;
    public final int mode;
    public final long size;
    public final long modifiedMillis;
    public final boolean directory;
    public final boolean regular;
    public final boolean symlink;

    public FileStat(StructStat stat) {
        device = stat.st_dev;
        inode = stat.st_ino;
        mode = stat.st_mode;
        size = stat.st_size;
        // st_mtime is in seconds, so 1700 becomes 1,700,000 ms.
        modifiedMillis = stat.st_mtime * 1000L;
        directory = OsConstants.S_ISDIR(mode);
        regular = OsConstants.S_ISREG(stat.st_mode);
        symlink = OsConstants.S_ISLNK(stat.st_mode);
    }
}
