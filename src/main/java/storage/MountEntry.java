/*
 * Holds one parsed mount table line: its mount ID, whether its options include an exact ro, the
 * unescaped mount point and the file system type.
 */
package storage;

public final class MountEntry {
    public final String id;
    public final boolean readOnly;
    public final String mountPoint;
    public final String fileSystemType;

    public MountEntry(String id, boolean readOnly, String mountPoint, String fileSystemType) {
        this.id = id;
        this.readOnly = readOnly;
        this.mountPoint = mountPoint;
        this.fileSystemType = fileSystemType;
    }
}
