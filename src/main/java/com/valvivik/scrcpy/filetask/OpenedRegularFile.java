package com.valvivik.scrcpy.filetask;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.FileDescriptor;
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
        // A stream built from a bare descriptor does not own it on Android, so the descriptor
        // from openRegularFile is closed here after the stream.
        FileDescriptor descriptor = stream.getFD();
        stream.close();
        try {
            Os.close(descriptor);
        } catch (ErrnoException ignored) {
            // Already closed by the stream where it owns the descriptor.
        }
    }
}
