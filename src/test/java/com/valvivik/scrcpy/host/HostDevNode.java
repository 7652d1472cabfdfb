package com.valvivik.scrcpy.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host part of the test machine: open for writing, read, write and close done on this machine's
 * file (Robolectric opens read-only and leaves the others empty), as the device's kernel does them
 * for a device node such as /dev/uhid.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostDevNode extends ShadowLinux {

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY) {
            return super.open(path, flags, mode);
        }
        if ((flags & OsConstants.O_CREAT) == 0 && !new File(path).exists()) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        try {
            return new RandomAccessFile(path, "rw").getFD();
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EACCES, e);
        }
    }

    @Implementation
    protected int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            new FileOutputStream(fd).write(bytes, byteOffset, byteCount);
            return byteCount;
        } catch (IOException e) {
            throw new ErrnoException("write", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            int n = new FileInputStream(fd).read(bytes, byteOffset, byteCount);
            return Math.max(n, 0);
        } catch (IOException e) {
            throw new ErrnoException("read", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        try {
            new FileInputStream(fd).close();
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO, e);
        }
    }
}
