/*
 * Orders archive tasks, batch-delete tasks, files or transfer tasks by timestamp, with the kind
 * selecting both the element type and the direction.
 */
package archive.zip;

import app.batchdelete.BatchDeleteTask;
import com.valvivik.scrcpy.transfer.FileTransferTask;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator<Object> {

    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Kinds 0, 2, 4 and 5 put the newest first by comparing b to a, while 1, 3 and any other
        // kind put the oldest first; kind 4 uses File.lastModified, and each kind casts both
        // arguments to its own type.
        switch (kind) {
            case 0:
                return Long.compare(((ArchiveTask) b).updatedAt, ((ArchiveTask) a).updatedAt);
            case 1:
                return Long.compare(((ArchiveTask) a).updatedAt, ((ArchiveTask) b).updatedAt);
            case 2:
                return Long.compare(((BatchDeleteTask) b).updatedAt, ((BatchDeleteTask) a).updatedAt);
            case 3:
                return Long.compare(((BatchDeleteTask) a).updatedAt, ((BatchDeleteTask) b).updatedAt);
            case 4:
                return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 5:
                return Long.compare(((FileTransferTask) b).updatedAt, ((FileTransferTask) a).updatedAt);
            default:
                return Long.compare(((FileTransferTask) a).updatedAt, ((FileTransferTask) b).updatedAt);
        }
    }
}
