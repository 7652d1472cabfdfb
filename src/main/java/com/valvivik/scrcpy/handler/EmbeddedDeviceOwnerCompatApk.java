/*
 * Copies an APK stored as an entry inside the server JAR into a staging directory, and removes
 * copies left there or in an older fixed location. extract checks the staging directory and clears
 * earlier output. It then streams the entry into a temporary file under a size cap, syncs it, and
 * renames it onto the final name, so callers only see a complete file. hasValidEmbeddedResource
 * applies the same entry checks, then buffers the entry and looks for an AndroidManifest.xml
 * inside it. Paths go through canonical comparisons so a link cannot redirect writes or deletes,
 * and failures surface as CompatResourceException carrying an error code.
 */
package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class EmbeddedDeviceOwnerCompatApk {
    /**
     * Path of the APK inside the JAR; package-visible so other classes in the package can refer to
     * it.
     */
    static final String ENTRY_NAME = "assets/valvivik/device-owner-compat.apk";

    private static final String TAG = "DeviceOwnerCompat";
    private static final String APK_NAME = "device-owner-compat-embedded.apk";
    private static final String LEGACY_APK_NAME = "valvivik-device-owner-compat.apk";
    private static final String TEMP_NAME = APK_NAME + ".tmp";
    /**
     * Cap of 131072 bytes, applied both to the entry's declared size and to the bytes actually
     * read.
     */
    private static final long MAX_APK_BYTES = 128L * 1024L;

    private EmbeddedDeviceOwnerCompatApk() {
    }

    /**
     * Every failure path deletes the temp file before throwing, and a failed rename also deletes
     * the target.
     */
    public static File extract() throws CompatResourceException {
        File cacheDir = new File(RuntimePaths.get().getServerUninstallStagingDir());
        prepareStagingDirectory(cacheDir);
        File target = safeChild(cacheDir, APK_NAME);
        File tempFile = safeChild(cacheDir, TEMP_NAME);
        // Both names are cleared first so a leftover from an earlier run is never returned; the
        // results are ignored here, so an undeletable leftover only shows up as a failed rename.
        deleteFile(tempFile);
        deleteFile(target);
        File fullJar = new File(RuntimePaths.get().getScrcpyServerJar());
        if (!fullJar.isFile()) {
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_MISSING", "当前 full JAR 不存在");
        }
        long expectedSize;
        try (ZipFile zipFile = new ZipFile(fullJar)) {
            ZipEntry entry = zipFile.getEntry(ENTRY_NAME);
            // isValidEntry trusts the declared size only; the read loop below enforces the same
            // cap on the real data.
            if (!isValidEntry(entry)) {
                // A null entry is reported as missing, and a present but unusable one as invalid.
                throw new CompatResourceException(entry != null
                        ? "DEVICE_OWNER_COMPAT_RESOURCE_INVALID"
                        : "DEVICE_OWNER_COMPAT_RESOURCE_MISSING",
                        "full JAR 中的兼容 APK 资源无效");
            }
            try (InputStream inputStream = zipFile.getInputStream(entry);
                 FileOutputStream fileOutputStream = new FileOutputStream(tempFile, false)) {
                expectedSize = 0L;
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    expectedSize += bytesRead;
                    // Checked before writing, so the temp file never exceeds the cap: with full
                    // 8192-byte reads, 16 reads reach exactly 131072 and pass, while a 17th brings
                    // 139264 and aborts.
                    if (expectedSize > MAX_APK_BYTES) {
                        throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容 APK 超过大小上限");
                    }
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.flush();
                // Forces the data to storage before the rename publishes it.
                fileOutputStream.getFD().sync();
            }
        } catch (CompatResourceException e) {
            deleteFile(tempFile);
            throw e;
        } catch (Exception e) {
            deleteFile(tempFile);
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID",
                    "提取兼容 APK 失败: " + safe(e.getMessage()));
        }
        // Rejects an entry whose stream yielded no bytes.
        if (expectedSize <= 0 || !tempFile.isFile()) {
            deleteFile(tempFile);
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容 APK 提取结果为空");
        }
        // The rename is the publish step; the length comparison rejects a target that differs from
        // the bytes just counted.
        if (!tempFile.renameTo(target) || !target.isFile() || target.length() != expectedSize) {
            deleteFile(tempFile);
            deleteFile(target);
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容 APK 原子发布失败");
        }
        Logger.info("DeviceOwnerCompat 内嵌资源提取成功 bytes=" + expectedSize);
        return target;
    }

    /**
     * Both deletions run before the result is combined; the result is true only if both files are
     * gone, which includes never having existed. A path-check failure is logged and gives false.
     */
    public static boolean cleanupExtractedFiles() {
        File cacheDir = new File(RuntimePaths.get().getServerUninstallStagingDir());
        try {
            File target = safeChild(cacheDir, APK_NAME);
            File tempFile = safeChild(cacheDir, TEMP_NAME);
            boolean targetDeleted = deleteFile(target);
            boolean tempDeleted = deleteFile(tempFile);
            return targetDeleted && tempDeleted;
        } catch (CompatResourceException e) {
            Logger.warn("DeviceOwnerCompat 清理提取文件失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing file counts as success; a path that resolves elsewhere is skipped and logged, and
     * a directory at that name is not deleted.
     */
    public static boolean cleanupLegacyPrePushedFile() {
        File legacyFile = new File(RuntimePaths.get().getDeviceValvivikDir(), LEGACY_APK_NAME);
        if (!legacyFile.exists()) {
            return true;
        }
        String message;
        if (!isSafeFixedChild(legacyFile, new File(RuntimePaths.get().getDeviceValvivikDir()))) {
            message = "DeviceOwnerCompat 跳过旧兼容文件清理：固定路径不安全";
        } else {
            if (legacyFile.isFile() && legacyFile.delete()) {
                Logger.info("DeviceOwnerCompat 已清理历史预推送兼容文件");
                return true;
            }
            message = "DeviceOwnerCompat 历史预推送兼容文件清理失败";
        }
        Logger.warn(message);
        return false;
    }

    /**
     * Buffers the whole entry in memory with the same cap, then scans it as a zip for a
     * non-directory entry named exactly AndroidManifest.xml; empty data, data over the cap, or no
     * such entry gives false.
     */
    private static boolean isReadableApk(ZipFile zipFile, ZipEntry entry) throws IOException {
        // The declared size used as capacity has already been bounded by isValidEntry.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) entry.getSize());
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            byte[] b = new byte[8192];
            int totalBytesRead = 0;
            int bytesRead;
            while ((bytesRead = inputStream.read(b)) != -1) {
                totalBytesRead += bytesRead;
                if (totalBytesRead > MAX_APK_BYTES) return false;
                outputStream.write(b, 0, bytesRead);
            }
            if (totalBytesRead <= 0) return false;
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(outputStream.toByteArray()))) {
            ZipEntry nestedEntry;
            while ((nestedEntry = zipInputStream.getNextEntry()) != null) {
                if (!nestedEntry.isDirectory() && "AndroidManifest.xml".equals(nestedEntry.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing entry, a directory, an unknown size (-1), zero, or a size above the cap all fail.
     */
    private static boolean isValidEntry(ZipEntry entry) {
        return entry != null && !entry.isDirectory() && entry.getSize() > 0 && entry.getSize() <= MAX_APK_BYTES;
    }

    /**
     * Unlike extract, it reports false instead of throwing, and logs any exception with its
     * message trimmed.
     */
    public static boolean hasValidEmbeddedResource() {
        File fullJar = new File(RuntimePaths.get().getScrcpyServerJar());
        if (!fullJar.isFile()) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(fullJar)) {
            ZipEntry entry = zipFile.getEntry(ENTRY_NAME);
            return isValidEntry(entry) && isReadableApk(zipFile, entry);
        } catch (Exception e) {
            GatewayUtils.logWarn(new StringBuilder("DeviceOwnerCompat 检查内嵌资源失败: "), safe(e.getMessage()));
            return false;
        }
    }

    /**
     * The isDirectory recheck after mkdirs accepts a directory created concurrently. Comparing the
     * canonical and absolute forms rejects any path whose resolution changes it, such as a
     * symbolic link or a ".." component.
     */
    private static void prepareStagingDirectory(File cacheDir) throws CompatResourceException {
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容暂存路径不是目录");
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "无法创建兼容暂存目录");
        }
        try {
            if (!cacheDir.getCanonicalFile().equals(cacheDir.getAbsoluteFile())) {
                throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容暂存目录不能是符号链接");
            }
        } catch (CompatResourceException e) {
            throw e;
        } catch (Exception e) {
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "无法校验兼容暂存目录");
        }
    }

    /**
     * Returns true for an absent file or a deleted regular file; a directory at the path is left
     * in place and gives false.
     */
    private static boolean deleteFile(File file) {
        return !file.exists() || (file.isFile() && file.delete());
    }

    private static File safeChild(File parent, String childName) throws CompatResourceException {
        File child = new File(parent, childName);
        if (!isSafeFixedChild(child, parent)) {
            throw new CompatResourceException("DEVICE_OWNER_COMPAT_RESOURCE_INVALID", "兼容暂存文件路径越界");
        }
        return child;
    }

    /**
     * The child must canonicalise to exactly the canonical parent plus its name; if the name is a
     * link pointing elsewhere, the paths differ and the result is false, as it is on any
     * exception.
     */
    private static boolean isSafeFixedChild(File child, File parent) {
        try {
            File canonicalParent = parent.getCanonicalFile();
            File expectedChild = new File(canonicalParent, child.getName()).getAbsoluteFile();
            return child.getCanonicalFile().equals(expectedChild);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces line breaks with spaces and truncates to 200 characters so a message stays on one
     * log line; null becomes empty.
     */
    private static String safe(String value) {
        if (value == null) return "";
        String clean = value.replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 200 ? clean.substring(0, 200) : clean;
    }

    /**
     * errorCode holds one of the fixed codes used above, kept apart from the readable message.
     */
    public static final class CompatResourceException extends Exception {
        final String errorCode;

        public CompatResourceException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }
}
