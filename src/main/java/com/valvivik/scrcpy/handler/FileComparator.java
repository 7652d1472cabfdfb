package com.valvivik.scrcpy.handler;

import java.io.File;
import java.util.Comparator;

/**
 * Raw Comparator: non-File elements throw ClassCastException. Ordering comes entirely from
 * FileHandler.compareFiles.
 */
public final class FileComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return FileHandler.compareFiles((File) first, (File) second);
    }
}
