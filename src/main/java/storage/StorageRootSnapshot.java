/*
 * Pairs a generation number with a read-only view, not a copy, of the roots one scan produced.
 */
package storage;

import java.util.Collections;
import java.util.List;

public final class StorageRootSnapshot {
    public final long generation;
    public final List<StorageRoot> roots;

    public StorageRootSnapshot(long generation, List<StorageRoot> roots) {
        this.generation = generation;
        this.roots = Collections.unmodifiableList(roots);
    }
}
