package com.valvivik.scrcpy.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;

/**
 * Host part of the test machine: the android.system.Os calls that Robolectric leaves empty
 * (link, rename, fsync, and stat with real device and inode numbers) done on this machine's file
 * system, as the device's kernel does them.
 */
@Implements(Os.class)
public final class HostOs {

    @Implementation
    protected static void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw errno("link", e);
        }
    }

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            Path path = pathOf(fd);
            if (Files.isRegularFile(path)) {
                try (FileChannel channel = FileChannel.open(path, java.nio.file.StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
            }
        } catch (IOException e) {
            throw errno("fsync", e);
        }
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return stat(Paths.get(path), false);
    }

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        return stat(Paths.get(path), true);
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        try {
            return stat(pathOf(fd), true);
        } catch (IOException e) {
            throw errno("fstat", e);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return (long) callShadowOs("sysconf", new Class<?>[]{int.class}, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return (long) callShadowOs("lseek", new Class<?>[]{FileDescriptor.class, long.class, int.class}, fd, offset, whence);
    }

    private static Object callShadowOs(String name, Class<?>[] types, Object... args) {
        try {
            Method method = ShadowOs.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StructStat stat(Path path, boolean follow) throws ErrnoException {
        try {
            LinkOption[] options = follow ? new LinkOption[0] : new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
            Map<String, Object> a = Files.readAttributes(path, "unix:*", options);
            return new StructStat(((Number) a.get("dev")).longValue(), ((Number) a.get("ino")).longValue(),
                    (Integer) a.get("mode"), ((Number) a.get("nlink")).longValue(), (Integer) a.get("uid"),
                    (Integer) a.get("gid"), ((Number) a.get("rdev")).longValue(), (Long) a.get("size"),
                    seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")), seconds(a.get("ctime")),
                    4096L, ((Long) a.get("size") + 511) / 512);
        } catch (IOException e) {
            throw errno("stat", e);
        }
    }

    private static long seconds(Object time) {
        return time instanceof FileTime ? ((FileTime) time).toMillis() / 1000 : 0L;
    }

    private static Path pathOf(FileDescriptor fd) throws IOException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static ErrnoException errno(String call, IOException e) {
        int code = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : e instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY
                : e instanceof AccessDeniedException ? OsConstants.EACCES : OsConstants.EIO;
        return new ErrnoException(call, code, e);
    }
}
