/*
 * Maps a caller-supplied path to a canonical File plus the storage root that owns it, using
 * StorageRootProvider's current snapshot. Every resolver goes through resolve, which rejects empty
 * or malformed input and canonicalizes the path. It then picks the matching root with the longest
 * canonical path and checks that root's read and write flags. Failures surface as
 * SecurityException or IOException. resolveGuarded adds checks that the root's id and instance
 * token still equal the values the caller expects.
 */
package com.valvivik.scrcpy.util;

import java.io.File;
import java.io.IOException;

import app.net.ScrcpyUtils;
import storage.StorageRoot;
import storage.StorageRootHandle;
import storage.StorageRootProvider;
import storage.StorageRootSnapshot;

public final class SharedFilePathPolicy {

    private SharedFilePathPolicy() {
    }

    /**
     * Any exception from resolution, whether security or I/O, means not allowed.
     */
    public static boolean isAllowed(String path) {
        try {
            resolveReadable(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A non-negative expectedGeneration that differs from the current one triggers a snapshot
     * refresh before resolving. A negative generation, or a null or empty id or token, skips that
     * check. writable selects the directory resolver, so a writable guarded target must be an
     * existing directory.
     */
    public static StorageRootHandle resolveGuarded(String path, boolean writable, String expectedRootId,
                                                    String expectedInstanceToken, long expectedGeneration)
            throws IOException {
        StorageRootProvider provider = StorageRootProvider.INSTANCE;
        StorageRootSnapshot snapshot = provider.currentSnapshot();
        if (expectedGeneration >= 0L && expectedGeneration != snapshot.generation) {
            provider.refreshSnapshot(false);
        }
        StorageRootHandle handle = writable ? resolveWritableDirectory(path) : resolveReadable(path);
        if (expectedRootId != null && !expectedRootId.isEmpty()
                && !expectedRootId.equals(handle.root.id)) {
            throw new SecurityException("STORAGE_INSTANCE_CHANGED");
        }
        if (expectedInstanceToken != null && !expectedInstanceToken.isEmpty()
                && !expectedInstanceToken.equals(handle.root.instanceToken())) {
            throw new SecurityException("STORAGE_INSTANCE_CHANGED");
        }
        return handle;
    }

    public static StorageRootHandle resolveReadable(String path) throws IOException {
        return resolve(path, false, false);
    }

    /**
     * resolve only rejects an existing non-directory; this also requires the directory to exist.
     */
    public static StorageRootHandle resolveWritableDirectory(String path) throws IOException {
        StorageRootHandle handle = resolve(path, true, true);
        if (!handle.file.exists() || !handle.file.isDirectory()) {
            throw new IOException("目标目录不存在");
        }
        return handle;
    }

    /**
     * No directory check, so the target may be a file that does not exist yet.
     */
    public static StorageRootHandle resolveWritableFile(String path) throws IOException {
        return resolve(path, true, false);
    }

    public static StorageRootSnapshot snapshot() {
        return StorageRootProvider.INSTANCE.currentSnapshot();
    }

    /**
     * Accepts only a single file-name component: it rejects separators, any "..", blank text and
     * names made only of dots. So "." fails the dot check and a..b the ".." check, while .hidden
     * passes.
     */
    public static boolean isSafeName(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..")) {
            return false;
        }
        if (name.trim().isEmpty()) {
            return false;
        }
        boolean allDots = true;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) != '.') {
                allDots = false;
                break;
            }
        }
        return !allDots;
    }

    public static boolean isSameStorageRoot(String left, String right) throws IOException {
        return resolveReadable(left).root.id.equals(resolveReadable(right).root.id);
    }

    public static File resolveAllowedFile(String path) throws IOException {
        return resolveReadable(path).file;
    }

    private static StorageRootHandle resolve(String path, boolean writable, boolean directoryTarget)
            throws IOException {
        validateInput(path);
        // Canonicalizing resolves "." and ".." segments and symbolic links before root matching,
        // so roots are compared against the real location.
        File requested = new File(path).getCanonicalFile();
        StorageRootSnapshot snapshot = StorageRootProvider.INSTANCE.currentSnapshot();
        StorageRoot best = null;
        // Among roots for which isUnderDirectory accepts the path, the longest canonicalPath wins;
        // on equal length the earlier root in the snapshot stays.
        for (StorageRoot root : snapshot.roots) {
            String rootPath = requested.getAbsolutePath();
            if (ScrcpyUtils.isUnderDirectory(root.canonicalPath, rootPath)
                    && (best == null || root.canonicalPath.length() > best.canonicalPath.length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new SecurityException("不允许访问该路径");
        }
        if (!best.readable) {
            throw new SecurityException("存储设备不可读");
        }
        if (writable && !best.writable) {
            throw new SecurityException("目标存储为只读");
        }
        if (directoryTarget && requested.exists() && !requested.isDirectory()) {
            throw new IOException("目标不是目录");
        }
        // The handle records the generation of the snapshot it was resolved against.
        return new StorageRootHandle(requested, best, snapshot.generation);
    }

    /**
     * Checks the raw string before canonicalization; null, empty and NUL-containing input is
     * refused outright.
     */
    private static void validateInput(String path) {
        if (path == null || path.isEmpty() || path.indexOf('\0') >= 0) {
            throw new SecurityException("路径为空或非法");
        }
        if (path.contains("/../") || path.endsWith("/..") || path.contains("..\\")) {
            throw new SecurityException("路径越界");
        }
    }
}
