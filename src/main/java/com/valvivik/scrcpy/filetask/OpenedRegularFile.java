package com.valvivik.scrcpy.filetask;

import android.system.StructStat;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 以 O_NOFOLLOW 打开的普通文件流及其 fstat 结果。
 */
public final class OpenedRegularFile implements java.lang.AutoCloseable {
    public final FileInputStream stream;

    public final StructStat stat;

    public OpenedRegularFile(FileInputStream stream, StructStat stat) {
        this.stream = stream;
        this.stat = stat;
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the descriptor it took over from openRegularFile.
        stream.close();
    }
}
