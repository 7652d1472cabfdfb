/*
 * Inspects ZIP archives and moves extracted contents into place. scanCentralDirectory opens a
 * guarded file, finds the end record through readEndOfCentralDirectory, and walks each central
 * directory record through parseZip64Extra and the path validator. Along the way it hashes the raw
 * record bytes into a fingerprint via buildCacheKey and builds a ZipPrecheck that says whether
 * extraction may start. ensureInsideDirectory confines output paths, publishAll moves staged
 * top-level items with no-clobber naming and then deletes the staging tree, and deleteRecursively
 * removes trees without following symlinks. The kind field is the only instance state, and it
 * changes only the overflow message in addChecked.
 */
package archive.zip;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.valvivik.scrcpy.archive.ArchiveException;
import com.valvivik.scrcpy.filetask.FileTaskSpec;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.NoClobberPublisher;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;
import storage.StorageRoot;
import storage.StorageRootHandle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

// ZIP 路径、中央目录、发布和公共限制工具。
public final class ZipArchiveTools {
    /**
     * Four-byte record signatures, compared against values read little-endian: end of central
     * directory, central directory header, ZIP64 end record and ZIP64 locator.
     */
    private static final long ZIP_EOCD_SIGNATURE = 0x06054b50L;
    private static final long ZIP_CDH_SIGNATURE = 0x02014b50L;
    private static final long ZIP64_EOCD_SIGNATURE = 0x06064b50L;
    private static final long ZIP64_LOCATOR_SIGNATURE = 0x07064b50L;

    /**
     * Chooses the addChecked overflow message: 0 is actual expanded size, 1 is compressed source
     * size, and any other value is expanded size.
     */
    public final int kind;

    public ZipArchiveTools(int kind) {
        this.kind = kind;
    }

    // 先按深度遍历收集所有路径，再逆序删除，保证子项先于父目录删除。
    public static void deleteRecursively(File target) {
        // Nothing to do when the target is absent.
        if (!target.exists()) return;
        ArrayDeque<File> pending = new ArrayDeque<>();
        // pending drives a depth-first walk, and deleteOrder is a stack of visits, so a parent
        // pushed before its children is popped after them.
        ArrayDeque<File> deleteOrder = new ArrayDeque<>();
        pending.push(target);
        while (!pending.isEmpty()) {
            File current = pending.pop();
            deleteOrder.push(current);
            // Only real directories are listed, so a symlink to a directory is treated as a leaf
            // and its target's contents are not walked; a null listing is also treated as a leaf.
            File[] children = isRealDirectory(current) ? current.listFiles() : null;
            if (children != null) {
                for (File child : children) pending.push(child);
            }
        }
        while (!deleteOrder.isEmpty()) deleteOrder.pop().delete();
    }

    // 用 lstat 判断是否为真实目录，不跟随符号链接。
    private static boolean isRealDirectory(File file) {
        try {
            // lstat describes the link itself, so S_ISDIR is false for a symlink even when it
            // points to a directory; any failure, such as a file vanishing mid-walk, counts as not
            // a directory.
            return OsConstants.S_ISDIR(Os.lstat(file.getAbsolutePath()).st_mode);
        } catch (Exception error) {
            return false;
        }
    }

    // 确认 ZIP64 extra 中还剩 8 字节可读，避免截断字段被静默忽略。
    public static void checkZip64Extra(int currentPosition, int fieldStart) throws ArchiveException {
        // The second argument is the end of the current extra field as parseZip64Extra passes it;
        // e.g. a field ending at 12 with position 8 fails because 8 + 8 > 12.
        if (currentPosition < 0 || currentPosition + 8 > fieldStart) {
            throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP64 extra 字段截断");
        }
    }

    // 确认 target 位于 baseDirectory 内；逐级创建缺失目录，并用 lstat 确认每一级都是真实目录而非符号链接。
    @SneakyThrows
    public static void ensureInsideDirectory(File baseDirectory, File target) {
        try {
            // Canonical paths resolve ".." and symlinks before the containment test.
            String base = baseDirectory.getCanonicalPath();
            String canonical = target.getCanonicalPath();
            // Appending the separator stops a sibling such as /out2 from passing for base /out;
            // the base itself is accepted.
            if (!canonical.equals(base) && !canonical.startsWith(base + File.separator)) {
                throw new ArchiveException("ZIP_ENTRY_UNSAFE", "解压路径越界");
            }
            // The part below the base without its leading separator: base /out and target /out/a/b
            // give a/b.
            String relative = canonical.equals(base) ? "" : canonical.substring(base.length() + 1);
            if (relative.isEmpty()) return;
            // Components are handled from the base downward, and the last component is created as
            // a directory too.
            for (String part : relative.split("/")) {
                File current = new File(baseDirectory, part);
                // mkdir creates a single level, so each parent is created and verified before its
                // child is made.
                if (!current.exists() && !current.mkdir()) {
                    throw new ArchiveException("PERMISSION_DENIED", "无法创建解压目录");
                }
                StructStat stat = Os.lstat(current.getAbsolutePath());
                // lstat does not follow links, so a component that is a file, or has been swapped
                // for a symlink, is rejected here.
                if (!OsConstants.S_ISDIR(stat.st_mode) || OsConstants.S_ISLNK(stat.st_mode)) {
                    throw new ArchiveException("ZIP_ENTRY_UNSAFE", "解压目录被替换为非目录");
                }
                // The next component is resolved under the directory just verified.
                baseDirectory = current;
            }
        } catch (ArchiveException error) {
            // ArchiveException keeps its own code; any other failure, such as an I/O or errno
            // error, becomes PERMISSION_DENIED.
            throw error;
        } catch (Throwable error) {
            throw new ArchiveException("PERMISSION_DENIED", "无法校验解压目录", error);
        }
    }

    // 从文件尾部查找结束记录（必要时读取 ZIP64 结束记录），返回中央目录的条目数、大小与偏移。
    public static ZipEntryData readEndOfCentralDirectory(RandomAccessFile input) throws ArchiveException, IOException {
        long length = input.length();
        // The end record is 22 bytes plus a comment of at most 65535 bytes, so only the last 65557
        // bytes can hold it; shorter files are read whole, and files under 22 bytes never match.
        int searchLength = (int) Math.min(length, 22L + 65535L);
        byte[] tail = new byte[searchLength];
        long tailOffset = length - searchLength;
        input.seek(tailOffset);
        input.readFully(tail);
        int eocdRelative = -1;
        // Scans backwards from the last position where a 22-byte record fits; a signature counts
        // only if its comment length reaches exactly to the end of the file, e.g. a 100-byte file
        // with no comment matches at i = 78 because 78 + 22 + 0 = 100.
        for (int i = searchLength - 22; i >= 0; i--) {
            if (readUnsignedInt(tail, i) != ZIP_EOCD_SIGNATURE) continue;
            int commentLength = readUnsignedShort(tail, i + 20);
            if (i + 22 + commentLength == searchLength) {
                eocdRelative = i;
                break;
            }
        }
        if (eocdRelative < 0) throw new ArchiveException("ARCHIVE_CORRUPT", "找不到 ZIP 结束记录");
        long eocdOffset = tailOffset + eocdRelative;
        // After the signature come the disk numbers at 4 and 6, entry counts at 8 and 10,
        // directory size at 12 and directory offset at 16.
        int diskNumber = readUnsignedShort(tail, eocdRelative + 4);
        int centralDirectoryDisk = readUnsignedShort(tail, eocdRelative + 6);
        long entriesOnDisk = readUnsignedShort(tail, eocdRelative + 8);
        long totalEntries = readUnsignedShort(tail, eocdRelative + 10);
        long centralDirectorySize = readUnsignedInt(tail, eocdRelative + 12);
        long centralDirectoryOffset = readUnsignedInt(tail, eocdRelative + 16);
        // A nonzero disk number, or an on-disk count that differs from the total, means a split
        // archive.
        if (diskNumber != 0 || centralDirectoryDisk != 0 || entriesOnDisk != totalEntries) {
            throw new ArchiveException("ARCHIVE_MULTIPART_UNSUPPORTED", "不支持分卷 ZIP");
        }
        // 0xFFFF or 0xFFFFFFFF in any of the three fields means the real value is stored in the
        // ZIP64 records.
        if (totalEntries != 0xFFFFL && centralDirectorySize != 0xFFFFFFFFL && centralDirectoryOffset != 0xFFFFFFFFL) {
            return new ZipEntryData(totalEntries, centralDirectorySize, centralDirectoryOffset, false);
        }
        if (eocdOffset < 20L) {throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP64 locator 缺失");}
        // ZIP64 locator 位于 EOCD 前 20 字节。
        byte[] locator = new byte[20];
        input.seek(eocdOffset - 20);
        input.readFully(locator);
        // Locator layout: signature, the disk holding the ZIP64 end record at 4 (must be 0), that
        // record's offset at 8, and the total disk count at 16 (must be 1).
        if (readUnsignedInt(locator, 0) != ZIP64_LOCATOR_SIGNATURE
                || readUnsignedInt(locator, 4) != 0L
                || readUnsignedInt(locator, 16) != 1L) {
            throw new ArchiveException("ARCHIVE_MULTIPART_UNSUPPORTED", "ZIP64 分卷或 locator 非法");
        }
        long eocd64Offset = readUnsignedLong(locator, 8);
        byte[] eocd64 = new byte[56];
        // readFully throws when fewer than 56 bytes remain at this offset; in scanCentralDirectory
        // that failure becomes ARCHIVE_CORRUPT.
        input.seek(eocd64Offset);
        input.readFully(eocd64);
        // Both disk numbers, at 16 and 20, must be 0.
        if (readUnsignedInt(eocd64, 0) != ZIP64_EOCD_SIGNATURE
                || readUnsignedInt(eocd64, 16) != 0L
                || readUnsignedInt(eocd64, 20) != 0L) {
            throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP64 结束记录非法");
        }
        // Counts sit at 24 and 32, the directory size at 40 and its offset at 48; each is an
        // 8-byte value that readUnsignedLong keeps non-negative.
        long zip64EntriesOnDisk = readUnsignedLong(eocd64, 24);
        long zip64TotalEntries = readUnsignedLong(eocd64, 32);
        if (zip64EntriesOnDisk != zip64TotalEntries) {
            throw new ArchiveException("ARCHIVE_MULTIPART_UNSUPPORTED", "不支持分卷 ZIP64");
        }
        return new ZipEntryData(zip64TotalEntries, readUnsignedLong(eocd64, 40), readUnsignedLong(eocd64, 48), true);
    }

    // 由根实例、文件身份、长度、mtime 和中央目录摘要生成缓存键。
    public static String buildCacheKey(
            String instanceToken,
            StructStat stat,
            long length,
            String centralDirectoryDigest) throws NoSuchAlgorithmException {
        // The fields are separated by "|", so a change to the root instance, file identity,
        // length, mtime or central directory bytes gives a different key of "archive-v1-" plus 64
        // hex characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String material = instanceToken + "|" + stat.st_dev + "|" + stat.st_ino + "|"
                + length + "|" + stat.st_mtime + "|" + centralDirectoryDigest;
        return "archive-v1-" + toHex(digest.digest(material.getBytes(StandardCharsets.UTF_8)));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 prints as ff and not ffffffff.
        for (byte item : bytes) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    // 解析 ZIP64 扩展字段（id 0x0001）：只有 32 位字段为 0xFFFFFFFF 时才从中读取 64 位值；其它 id 的字段跳过。
    public static ZipEntrySizes parseZip64Extra(
            byte[] extra,
            long uncompressed,
            long compressed,
            long localHeaderOffset) throws ArchiveException {
        int index = 0;
        // Each extra field is a 2-byte id and a 2-byte size followed by its data; index moves to
        // the next field before the id is tested, so unknown fields are skipped but still
        // bounds-checked.
        while (index + 4 <= extra.length) {
            int id = readUnsignedShort(extra, index);
            int dataSize = readUnsignedShort(extra, index + 2);
            int fieldStart = index + 4;
            index = fieldStart + dataSize;
            if (index > extra.length) {throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP extra 字段越界");}
            // Only the first id-1 field is used, because the method returns from inside it.
            if (id != 1) continue;
            int position = fieldStart;
            // ZIP64 values appear in a fixed order and only for saturated fields, so position
            // advances only past values that are present; e.g. with only compressed saturated, it
            // is read at fieldStart.
            if (uncompressed == 0xFFFFFFFFL) {
                checkZip64Extra(position, index);
                uncompressed = readUnsignedLong(extra, position);
                position += 8;
            }
            if (compressed == 0xFFFFFFFFL) {
                checkZip64Extra(position, index);
                compressed = readUnsignedLong(extra, position);
                position += 8;
            }
            if (localHeaderOffset == 0xFFFFFFFFL) {
                checkZip64Extra(position, index);
                // 只做范围校验，本地头偏移不返回。
                readUnsignedLong(extra, position);
            }
            return new ZipEntrySizes(uncompressed, compressed);
        }
        // With no id-1 field, a saturated 32-bit value has no real value to replace it.
        if (uncompressed == 0xFFFFFFFFL || compressed == 0xFFFFFFFFL || localHeaderOffset == 0xFFFFFFFFL) {
            throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP64 extra 字段缺失");
        }
        return new ZipEntrySizes(uncompressed, compressed);
    }

    // 把暂存目录中的每个顶层项目发布到输出目录并逐项记录结果，最后删除暂存目录。
    public static ArchiveExtractionResult publishAll(
            File stagingDirectory,
            File outputDirectory,
            LinkedHashSet<String> topLevelItems,
            long maxInputBytes,
            long maxTotalBytes,
            ArchiveTaskCallback tracker) {
        JSONArray publishedItems = new JSONArray();
        // Stays true only while every successful publish reports overwrite; failures leave it
        // alone, and an empty set keeps it true.
        boolean sourceNameOverwriteTracked = true;
        int successCount = 0;
        int errorCount = 0;
        int renamedCount = 0;
        // LinkedHashSet iterates in insertion order, so results follow the order in which items
        // were collected.
        for (String sourceName : topLevelItems) {
            File source = new File(stagingDirectory, sourceName);
            JSONObject item = new JSONObject();
            try {
                // The no-clobber publisher picks the final destination, and a final name that
                // differs from sourceName is counted as a rename.
                FileTaskSpec publish = FileTaskUtils.publishNoClobber(
                        source, outputDirectory, sourceName, true, null);
                File finalDestination = publish.file;
                item.put("sourceName", sourceName);
                item.put("outputName", finalDestination.getName());
                item.put("outputPath", finalDestination.getAbsolutePath());
                // A set createParents flag on the returned spec is reported as cleanup_pending.
                item.put("status", publish.createParents ? "cleanup_pending" : "published");
                if (!sourceName.equals(finalDestination.getName())) renamedCount++;
                successCount++;
                sourceNameOverwriteTracked &= publish.overwrite;
            } catch (Throwable error) {
                errorCount++;
                try {
                    item.put("sourceName", sourceName);
                    item.put("outputName", "");
                    item.put("status", "failed");
                    // A PublishException keeps its own error code; any other failure is recorded
                    // as PUBLISH_FAILED.
                    item.put("errorCode", error instanceof NoClobberPublisher.PublishException
                            ? ((NoClobberPublisher.PublishException) error).errorCode
                            : "PUBLISH_FAILED");
                    item.put("message", "发布该顶层项目失败");
                } catch (Exception ignored) {}
            }
            publishedItems.put(item);
            // The tracker gets each item as soon as its outcome is known, before the staging
            // directory is removed.
            tracker.appendResult(item);
        }
        // Staging is removed after every item has been tried, so anything left in it, including
        // failed items, is deleted.
        deleteRecursively(stagingDirectory);
        return new ArchiveExtractionResult("", sourceNameOverwriteTracked, false,
                maxInputBytes, maxTotalBytes, publishedItems,
                successCount, errorCount, renamedCount);
    }

    // 构建单条发布结果 JSON。
    public static JSONObject buildPublishResult(File finalDestination, String sourceName, boolean cleanupPending)
            throws ArchiveException {
        try {
            // Uses the same keys and status values as a successful item in publishAll.
            return new JSONObject()
                    .put("sourceName", sourceName)
                    .put("outputName", finalDestination.getName())
                    .put("outputPath", finalDestination.getAbsolutePath())
                    .put("status", cleanupPending ? "cleanup_pending" : "published");
        } catch (Exception error) {
            throw new ArchiveException("INTERNAL_ERROR", "无法记录归档发布结果", error);
        }
    }

    // 按小端序读取无符号 16 位值。
    public static int readUnsignedShort(byte[] bytes, int offset) {
        // Little-endian: bytes 0x50 0x4b give 0x4b50.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    public static long readUnsignedInt(byte[] bytes, int offset) {
        long low = readUnsignedShort(bytes, offset);
        long high = readUnsignedShort(bytes, offset + 2);
        // Two little-endian halves; masking keeps the result in 0..0xFFFFFFFF.
        return (high << 16) | low;
    }

    public static long readUnsignedLong(byte[] bytes, int offset) throws ArchiveException {
        long low = readUnsignedInt(bytes, offset);
        long high = readUnsignedInt(bytes, offset + 4);
        // A set top bit in the high word would make the long negative, so such values are rejected
        // and results stay within 0..Long.MAX_VALUE.
        if ((high & 0x80000000L) != 0L) throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP64 数值超过支持范围");
        return low | (high << 32);
    }

    // 任务已请求取消或当前线程被中断时抛出 CANCELLED。
    public final void checkCancelled(ArchiveTaskCallback tracker) throws ArchiveException {
        // Every kind runs the same test; isInterrupted reads the thread's interrupt flag without
        // clearing it.
        switch (kind) {
            case 0: {
                if (tracker.task.cancelRequested || Thread.currentThread().isInterrupted()) {
                    throw new ArchiveException("CANCELLED", "归档任务已取消");
                }
                break;
            }
            default: {
                if (tracker.task.cancelRequested || Thread.currentThread().isInterrupted()) {
                    throw new ArchiveException("CANCELLED", "归档任务已取消");
                }
                break;
            }
        }
    }

    // 带溢出检查的累加；kind 只决定错误信息。
    public final long addChecked(long total, long amount) throws ArchiveException {
        // Negative amounts are rejected, and total > MAX - amount catches overflow before adding;
        // e.g. total Long.MAX_VALUE - 5 plus 10 throws.
        switch (kind) {
            case 0: {
                if (amount < 0L || total > Long.MAX_VALUE - amount) {
                    throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP 实际展开大小溢出");
                }
                return total + amount;
            }
            case 1: {
                if (amount < 0L || total > Long.MAX_VALUE - amount) {
                    throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "压缩来源大小溢出");
                }
                return total + amount;
            }
            default: {
                if (amount < 0L || total > Long.MAX_VALUE - amount) {
                    throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP 展开大小溢出");
                }
                return total + amount;
            }
        }
    }

    public final ZipPrecheck scanCentralDirectory(String rootId, String relativePath, long inspectionTimeoutMs, String instanceToken) throws ArchiveException {
        long started = System.currentTimeMillis();
        // Clamps the timeout to 100..10000 ms, with a non-positive value meaning 3000: 0 gives
        // 3000, 50 gives 100, and 20000 gives 10000.
        long timeout = Math.max(100L, Math.min(inspectionTimeoutMs <= 0 ? 3000L : inspectionTimeoutMs, 10000L));
        try {
            StorageRootHandle guardedHandle = SharedFilePathPolicy.resolveGuarded(rootId, false, relativePath, instanceToken, -1L);
            File file = guardedHandle.file;
            StorageRoot root = guardedHandle.root;
            if (!file.isFile()) {throw new ArchiveException("SOURCE_NOT_FOUND", "ZIP 文件不存在");}
            // This one lstat supplies both the snapshot identity fields and the key material.
            StructStat stat = Os.lstat(file.getAbsolutePath());
            ZipPrecheck snapshot;
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                ZipEntryData end = readEndOfCentralDirectory(input);
                // The central directory may be at most 128 MiB and must end inside the file.
                if (end.centralDirectorySize < 0 || end.centralDirectorySize > 128L * 1024L * 1024L
                        || end.centralDirectoryOffset < 0
                        || end.centralDirectoryOffset + end.centralDirectorySize > input.length()) {
                    throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP central directory 越界");
                }
                // 中央目录原始字节的 SHA-256 参与缓存键。
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                input.seek(end.centralDirectoryOffset);
                ArchivePathValidator pathValidator = new ArchivePathValidator();
                ArrayList<ZipEntryInfo> warnings = new ArrayList<>();
                long declaredBytes = 0L;
                long entries = 0L;
                boolean encrypted = false;
                int unsafe = 0;
                boolean unsupported = false;
                boolean scanComplete = true;
                // The loop follows the declared entry count; the declared byte size is checked
                // against the file pointer afterwards.
                while (entries < end.totalEntries) {
                    if (System.currentTimeMillis() - started > timeout) {
                        // 超时后停止扫描，结果标记为不完整。
                        scanComplete = false;
                        break;
                    }
                    // A record shorter than the fixed 46-byte header makes readFully throw, and
                    // the outer catch reports that as ARCHIVE_CORRUPT.
                    byte[] header = new byte[46];
                    input.readFully(header);
                    digest.update(header);
                    if (readUnsignedInt(header, 0) != ZIP_CDH_SIGNATURE) {
                        throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP central directory 记录损坏");
                    }
                    // Header offsets: flags 8, method 10, CRC 16, compressed size 20, uncompressed
                    // size 24, name, extra and comment lengths 28, 30 and 32, external attributes
                    // 38, local header offset 42.
                    int generalFlag = readUnsignedShort(header, 8);
                    int method = readUnsignedShort(header, 10);
                    long crc = readUnsignedInt(header, 16);
                    long compressedSize = readUnsignedInt(header, 20);
                    long uncompressedSize = readUnsignedInt(header, 24);
                    int nameLength = readUnsignedShort(header, 28);
                    int extraLength = readUnsignedShort(header, 30);
                    int commentLength = readUnsignedShort(header, 32);
                    long externalAttributes = readUnsignedInt(header, 38);
                    long localHeaderOffset = readUnsignedInt(header, 42);
                    // Empty names are rejected.
                    if (nameLength <= 0 || nameLength > 65535 || extraLength > 65535 || commentLength > 65535) {throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP 字段长度非法");}
                    byte[] rawName = new byte[nameLength];
                    byte[] extra = new byte[extraLength];
                    input.readFully(rawName);
                    input.readFully(extra);
                    digest.update(rawName);
                    digest.update(extra);
                    // 注释字段只计入摘要，不保存。
                    byte[] skip = new byte[Math.min(8192, Math.max(1, commentLength))];
                    int skipRemaining = commentLength;
                    while (skipRemaining > 0) {
                        // read can return fewer bytes than asked, so the loop runs until the whole
                        // comment has been consumed.
                        int read = input.read(skip, 0, Math.min(skip.length, skipRemaining));
                        if (read < 0) {
                            throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP central directory 截断");
                        }
                        digest.update(skip, 0, read);
                        skipRemaining -= read;
                    }
                    // ZIP64 values replace saturated sizes before they are counted.
                    ZipEntrySizes sizes = parseZip64Extra(extra, uncompressedSize, compressedSize, localHeaderOffset);
                    // General-purpose flag bit 11 marks UTF-8 names; otherwise the name is decoded
                    // as CP437.
                    String name = new String(rawName, (generalFlag & 0x0800) != 0 ? StandardCharsets.UTF_8 : Charset.forName("CP437"));
                    boolean directory = name.endsWith("/");
                    // 不安全路径和符号链接只计数，不中断扫描。
                    String normalized = null;
                    try { normalized = pathValidator.normalizePath(name, directory); }
                    catch (ArchiveException error) { unsafe++; }
                    // The upper 16 bits of the external attributes hold a Unix file mode, and type
                    // 0xA000 is a symbolic link; an entry that has a bad path and is also a link
                    // adds two.
                    if (((externalAttributes >>> 16) & 0xF000) == 0xA000) unsafe++;
                    // Encryption (flag bit 0) and any method other than stored (0) or deflate (8)
                    // are flagged without stopping the scan.
                    encrypted |= (generalFlag & 0x0001) != 0;
                    unsupported |= method != 0 && method != 8;
                    // Collects each entry whose path normalizes to a non-empty value, directories
                    // included.
                    if (normalized != null && !normalized.isEmpty()) warnings.add(new ZipEntryInfo(normalized, directory, method, crc, sizes.uncompressedSize));
                    // Sums the sizes the headers declare, with overflow checking; nothing is
                    // decompressed here.
                    declaredBytes = addChecked(declaredBytes, sizes.uncompressedSize);
                    entries++;
                    // Checked after each entry: more than 100000 entries or over 100 GiB declared
                    // ends the scan.
                    if (entries > 100000L || declaredBytes > 100L * 1024L * 1024L * 1024L) {
                        throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "ZIP 展开规模超过限制");
                    }
                }
                // After a full scan the records must end exactly at offset + size; a timed-out
                // scan stopped early, so it skips this check.
                if (scanComplete && input.getFilePointer() != end.centralDirectoryOffset + end.centralDirectorySize) {
                    throw new ArchiveException("ARCHIVE_CORRUPT", "ZIP central directory 长度与记录不一致");
                }
                // mtime 与 device/inode/长度一起参与指纹。
                String digestValue = toHex(digest.digest());
                // The key uses file.length() together with the root's instance token and the stat
                // taken before the scan.
                String fingerprint = buildCacheKey(root.instanceToken(), stat, file.length(), digestValue);
                snapshot = new ZipPrecheck();
                snapshot.file = file;
                snapshot.device = stat.st_dev;
                snapshot.inode = stat.st_ino;
                snapshot.mode = stat.st_mode;
                snapshot.size = stat.st_size;
                snapshot.mtime = stat.st_mtime;
                root.instanceToken();
                snapshot.fingerprint = fingerprint;
                // After a timeout, entryCount falls back to the end record's total while
                // declaredUncompressedBytes covers only the scanned entries.
                snapshot.entryCount = scanComplete ? entries : end.totalEntries;
                snapshot.declaredUncompressedBytes = declaredBytes;
                snapshot.encrypted = encrypted;
                snapshot.unsafeEntryCount = unsafe;
                snapshot.zip64 = end.zip64;
                snapshot.unsupportedMethod = unsupported;
                snapshot.inspectionComplete = scanComplete;
                // Free space is read from the root at scan time.
                snapshot.availableBytes = root.freeBytes;
                // 只有完整扫描且无加密、不安全条目和不支持的压缩方法时才允许开始。
                snapshot.canStart = scanComplete && !encrypted && unsafe == 0 && !unsupported;
                snapshot.warnings = warnings;
            }
            return snapshot;
        } catch (ArchiveException error) {
            throw error;
        } catch (Throwable error) {
            // Any other failure, including I/O errors and truncated reads, becomes ARCHIVE_CORRUPT
            // carrying the underlying message.
            throw new ArchiveException("ARCHIVE_CORRUPT", "无法读取 ZIP: " + error.getMessage(), error);
        }
    }

}
