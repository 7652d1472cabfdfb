package com.valvivik.scrcpy.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host part of the test machine: read, write and close on a descriptor from Os.open, done on this
 * machine's file (Robolectric leaves them empty), as the device's kernel does them for a device
 * node such as /dev/uhid.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostDevNode extends ShadowLinux {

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
