/*
 * Publishes a staged file or directory into a target directory without replacing any existing
 * entry, and stores task state as checksummed JSON records. publishNoClobber picks a candidate
 * name and hands off to the file or directory publisher. Each publisher places the content
 * exclusively, runs the callback, then tries to delete the staging source. writeTaskRecord and
 * readTaskRecord share an envelope of version, revision, SHA-256 checksum and payload, and they
 * use .part and .bak sibling files that recoverTaskFiles tidies after an interrupted write.
 */
package com.valvivik.scrcpy.filetask;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import archive.zip.JsonFileFilter;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件任务的不覆盖发布与任务状态持久化工具方法。
 */
public abstract class FileTaskUtils {
    /**
     * Moves a tree by copying, as the fallback when a rename fails, and never merges into or
     * overwrites an existing target. Directories are recreated with mkdir, which fails if target
     * exists, then filled recursively and removed. A failure partway leaves the tree split between
     * source and target.
     */
    public static void moveTree(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdir()) throw new IOException("无法创建目标目录");
            File[] children = source.listFiles();
            if (children == null) throw new IOException("无法读取源目录");
            for (File child : children) moveTree(child, new File(target, child.getName()));
            if (!source.delete()) throw new IOException("无法清理源目录");
            return;
        }
        // 目标必须是新建文件，已存在时不覆盖。
        if (!target.createNewFile()) throw new IOException("目标已存在");
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                if (read > 0) out.write(buffer, 0, read);
            }
            out.flush();
            // The copied bytes are forced to storage before the source is deleted, so the only
            // other copy is removed after the data is durable.
            out.getFD().sync();
        }
        if (!source.delete()) throw new IOException("无法清理源文件");
    }

    /**
     * Runs only after the target is already in place, and a null callback is skipped. Any
     * exception becomes PUBLISH_JOURNAL_FAILED, which tells callers that the target exists but
     * recording it failed.
     */
    public static void recordPublish(FileCallback callback, File target) throws NoClobberPublisher.PublishException {
        if (callback == null) return;
        try {
            callback.accept(target);
        } catch (Exception error) {
            throw new NoClobberPublisher.PublishException("PUBLISH_JOURNAL_FAILED", "正式目标已建立，但上传账本更新失败", error);
        }
    }

    /**
     * O_NOFOLLOW makes open fail when the last path component is a symbolic link. fstat then
     * checks the opened descriptor itself, so the type check and later reads concern the same
     * file.
     */
    public static OpenedRegularFile openRegularFile(File file) throws IOException {
        FileDescriptor descriptor = null;
        try {
            descriptor = Os.open(file.getAbsolutePath(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
            StructStat opened = Os.fstat(descriptor);
            if (!OsConstants.S_ISREG(opened.st_mode)) throw new IOException("来源不是普通文件");
            FileInputStream stream = new FileInputStream(descriptor);
            // 描述符此后归 stream 所有，失败时不再单独关闭。
            descriptor = null;
            return new OpenedRegularFile(stream, opened);
        } catch (Throwable error) {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (Throwable ignored) {
                }
            }
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("无法安全打开文件: " + file.getName(), error);
        }
    }

    // 以不覆盖的方式发布 staging；允许改名时依次尝试 name(1) 到 name(1000)。
    public static FileTaskSpec publishNoClobber(
            File staging,
            File targetDirectory,
            String desiredName,
            boolean allowRenameSuffix,
            FileCallback callback
    ) throws NoClobberPublisher.PublishException {
        if (targetDirectory == null || !targetDirectory.isDirectory()
                || !SharedFilePathPolicy.isSafeName(desiredName)
                || desiredName.startsWith(".valvivik-")) {
            throw new NoClobberPublisher.PublishException("INVALID_TARGET_NAME", "目标名称非法");
        }
        if (staging == null || !staging.exists()) {
            throw new NoClobberPublisher.PublishException("STAGING_MISSING", "临时产物不存在");
        }
        // Without renaming, the loop runs once with sequence -1 and uses desiredName unchanged.
        // With renaming, sequence 0 tries the plain name and 1 to 1000 add suffixes, for 1001
        // attempts in all.
        int start = allowRenameSuffix ? 0 : -1;
        int end = allowRenameSuffix ? 1000 : -1;
        for (int sequence = start; sequence <= end; sequence++) {
            String candidateName = desiredName;
            if (sequence > 0) {
                // For report.tar.gz and sequence 2 the split is at the last dot, giving
                // report.tar(2).gz. A name with no dot or a leading dot, such as README or
                // .profile, becomes README(2) or .profile(2).
                int suffixIndex = desiredName.lastIndexOf('.');
                // 序号插在扩展名之前。
                TransportSessionKey candidateKey = suffixIndex <= 0
                        ? new TransportSessionKey(desiredName, 0, "")
                        : new TransportSessionKey(desiredName.substring(0, suffixIndex), 0, desiredName.substring(suffixIndex));
                candidateName = candidateKey.transport + "(" + sequence + ")" + candidateKey.sessionId;
            }
            File target = new File(targetDirectory, candidateName);
            try {
                FileTaskSpec published = staging.isDirectory()
                        ? publishDirectoryNoClobber(staging, target, callback)
                        : publishFileNoClobber(staging, target, callback);
                return published;
            } catch (NoClobberPublisher.AlreadyExistsException exists) {
                if (!allowRenameSuffix) {
                    throw new NoClobberPublisher.PublishException("TARGET_ALREADY_EXISTS", "目标已存在同名项目");
                }
            }
        }
        throw new NoClobberPublisher.PublishException("TARGET_NAME_EXHAUSTED", "自动命名候选已用完");
    }

    /**
     * Claims the name with mkdir, which fails if anything occupies it, then moves each staged
     * child in by rename or, failing that, by moveTree. The third flag of the result is true when
     * the emptied staging directory could not be deleted.
     */
    public static FileTaskSpec publishDirectoryNoClobber(File staging, File target, FileCallback callback) throws NoClobberPublisher.PublishException, NoClobberPublisher.AlreadyExistsException {
        if (!target.mkdir()) {
            // An existing target is reported as a collision, so publishNoClobber can try the next
            // name; any other mkdir failure is final.
            if (target.exists()) throw new NoClobberPublisher.AlreadyExistsException(0);
            throw new NoClobberPublisher.PublishException("PUBLISH_FAILED", "无法创建排他目标目录");
        }
        try {
            File[] children = staging.listFiles();
            if (children == null) throw new IOException("无法读取临时目录");
            for (File child : children) {
                File destination = new File(target, child.getName());
                // 重命名失败时改用不覆盖的复制移动。
                if (!child.renameTo(destination)) moveTree(child, destination);
            }
            recordPublish(callback, target);
            return staging.delete()
                    ? new FileTaskSpec(target, false, false)
                    : new FileTaskSpec(target, false, true);
        } catch (NoClobberPublisher.PublishException journal) {
            throw journal;
        } catch (Throwable error) {
            // Children already moved are first put back into staging. If that restore throws,
            // target is left as it is.
            if (target.exists()) {
                try {
                    restoreMoved(target, staging);
                } catch (Throwable restoreError) {
                    throw new NoClobberPublisher.PublishException("PUBLISH_FAILED", "发布目标目录失败: " + error.getMessage(), error);
                }
                // Whatever remains under target is then deleted deepest-first. Each visited node
                // is pushed onto created after its parent, so popping yields children before
                // parents. Delete results are ignored.
                ArrayDeque<File> created = new ArrayDeque<>();
                ArrayDeque<File> cleanupQueue = new ArrayDeque<>();
                cleanupQueue.push(target);
                while (!cleanupQueue.isEmpty()) {
                    File current = cleanupQueue.pop();
                    created.push(current);
                    File[] children = current.isDirectory() ? current.listFiles() : null;
                    if (children != null) for (File child : children) cleanupQueue.push(child);
                }
                while (!created.isEmpty()) created.pop().delete();
            }
            throw new NoClobberPublisher.PublishException("PUBLISH_FAILED", "发布目标目录失败: " + error.getMessage(), error);
        }
    }

    /**
     * Moves each child back under original unless that name is taken there, recursing only when
     * both sides are directories. It never overwrites; other clashing entries stay in moved.
     */
    private static void restoreMoved(File moved, File original) throws IOException {
        File[] children = moved.listFiles();
        if (children == null) throw new IOException("无法读取目标目录");
        for (File child : children) {
            File back = new File(original, child.getName());
            if (!back.exists()) {
                if (!child.renameTo(back)) moveTree(child, back);
            } else if (child.isDirectory() && back.isDirectory()) {
                restoreMoved(child, back);
            }
        }
    }

    /**
     * link(2) fails with EEXIST rather than replacing a name, so the target appears atomically
     * with its full content. The second flag of the result is true only on this hard-link path.
     */
    public static FileTaskSpec publishFileNoClobber(File staging, File target, FileCallback callback)
            throws NoClobberPublisher.AlreadyExistsException, NoClobberPublisher.PublishException {
        try {
            Os.link(staging.getAbsolutePath(), target.getAbsolutePath());
            recordPublish(callback, target);
            boolean stagingDeleted = staging.delete();
            syncDirectory(target.getParentFile());
            return stagingDeleted
                    ? new FileTaskSpec(target, true, false)
                    : new FileTaskSpec(target, true, true);
        } catch (ErrnoException linkError) {
            // 硬链接失败时改用排他创建后复制。
            if (target.exists()) throw new NoClobberPublisher.AlreadyExistsException(0);
            boolean placeholderCreated = false;
            FileOutputStream output = null;
            try {
                // Any link error falls back to copying. createNewFile claims the name exclusively,
                // and losing that race counts as an existing target.
                if (!target.createNewFile()) throw new NoClobberPublisher.AlreadyExistsException(0);
                placeholderCreated = true;
                output = new FileOutputStream(target, false);
                try (FileInputStream input = new FileInputStream(staging)) {
                    byte[] buffer = new byte[256 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read > 0) output.write(buffer, 0, read);
                    }
                }
                output.flush();
                output.getFD().sync();
                output.close();
                output = null;
                // The callback and the staging delete run only after the copy is synced and
                // closed.
                recordPublish(callback, target);
                boolean stagingDeleted = staging.delete();
                syncDirectory(target.getParentFile());
                return stagingDeleted
                        ? new FileTaskSpec(target, false, false)
                        : new FileTaskSpec(target, false, true);
            } catch (NoClobberPublisher.AlreadyExistsException raced) {
                throw raced;
            } catch (IOException copyError) {
                // An IOException deletes the placeholder this call created, and becomes
                // PUBLISH_CLEANUP_FAILED if that delete fails.
                if (placeholderCreated && target.exists() && !target.delete()) {
                    throw new NoClobberPublisher.PublishException("PUBLISH_CLEANUP_FAILED", "发布失败且占位文件清理失败", copyError);
                }
                throw new NoClobberPublisher.PublishException("PUBLISH_FAILED", "发布目标文件失败: " + copyError.getMessage(), copyError);
            } finally {
                if (output != null) try { output.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * An object without a version field is returned as it is. Version 1 needs a payload whose
     * SHA-256 matches checksum. Any failure renames an existing file aside to
     * name.corrupt-<millis> before rethrowing, so later reads do not meet it again.
     */
    public static JSONObject readTaskRecord(File file) throws Exception {
        try {
            JSONObject envelope = new JSONObject(new String(readBoundedBytes(file), StandardCharsets.UTF_8));
            if (!envelope.has("version")) return envelope;
            if (envelope.optInt("version", -1) != 1) {
                throw new IllegalStateException("不支持的任务记录版本");
            }
            JSONObject payload = envelope.optJSONObject("payload");
            // The hash is recomputed over the reparsed payload's toString(), so it matches only if
            // that text equals what writeTaskRecord hashed.
            if (payload == null || !sha256Hex(payload.toString()).equals(envelope.optString("checksum"))) {
                throw new IllegalStateException("任务记录校验和不一致");
            }
            return payload;
        } catch (Throwable error) {
            if (file != null && file.exists()) {
                File quarantine = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
                if (!file.renameTo(quarantine)) {
                    Logger.warn("FileTaskStore 无法隔离损坏任务记录: " + file.getAbsolutePath());
                }
            }
            if (error instanceof Exception) throw (Exception) error;
            throw new IllegalStateException("读取任务状态失败", error);
        }
    }

    /**
     * Caps records at 2097152 bytes before allocating. A file that shrinks mid-read ends early and
     * is rejected, and bytes appended after length was taken are ignored.
     */
    public static byte[] readBoundedBytes(File file) throws IOException {
        long length = file.length();
        if (length < 0L || length > 2097152 || length > Integer.MAX_VALUE) {
            throw new IllegalStateException("任务记录超过大小限制");
        }
        byte[] content = new byte[(int) length];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < content.length) {
                int read = input.read(content, offset, content.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset != content.length) {
                throw new IllegalStateException("任务记录读取不完整");
            }
        }
        return content;
    }

    /**
     * Writes the envelope to name.part and syncs it, then swaps it in by rename while keeping the
     * previous record as name.bak. A crash between the two renames leaves the old state only in
     * .bak.
     */
    public static void writeTaskRecord(File file, JSONObject payload, String tag) throws IOException, NoSuchAlgorithmException, JSONException {
        File parent = file.getParentFile();
        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
            throw new IllegalStateException("无法创建任务状态目录");
        }
        String payloadText = payload.toString();
        JSONObject envelope = new JSONObject();
        envelope.put("version", 1);
        envelope.put("revision", payload.optLong("revision", 0L));
        envelope.put("checksum", sha256Hex(payloadText));
        envelope.put("payload", payload);
        File staging = new File(parent, file.getName() + ".part");
        File backup = new File(parent, file.getName() + ".bak");
        try (FileOutputStream output = new FileOutputStream(staging, false)) {
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        // 先保留旧状态作为单一备份，再发布新文件；若发布失败，用 bak 回滚。
        if (backup.exists() && !backup.delete()) {
            throw new IllegalStateException("无法清理旧任务备份");
        }
        if (file.exists() && !file.renameTo(backup)) {
            staging.delete();
            throw new IllegalStateException("无法备份旧任务状态");
        }
        if (!staging.renameTo(file)) {
            if (backup.exists()) {
                backup.renameTo(file);
            }
            throw new IllegalStateException("无法发布新任务状态");
        }
        // 目录 fsync 失败只记录警告。
        FileDescriptor directory = null;
        try {
            directory = Os.open(parent.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(directory);
        } catch (Throwable error) {
            Logger.warn(tag + " 任务状态目录 fsync 不可用: " + error.getMessage());
        } finally {
            if (directory != null) try { Os.close(directory); } catch (Throwable ignored) {}
        }
        // The backup is removed only after the directory sync has run or failed.
        if (backup.exists() && !backup.delete()) {
            Logger.warn(tag + " 任务状态已发布，但旧备份清理失败: " + backup.getName());
        }
    }

    /**
     * Best-effort fsync of a directory, so that renames, links and creations in it persist. Every
     * failure is swallowed, including a null directory.
     */
    public static void syncDirectory(File directory) {
        FileDescriptor descriptor = null;
        try {
            descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (Throwable ignored) {
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Each file from the first filter is treated as a backup whose record name drops its last four
     * characters, so x.json.bak gives x.json. It is renamed back if the record is missing and
     * deleted if the record exists. Files from the second filter are deleted.
     */
    public static void recoverTaskFiles(File directory, String tag) {
        File[] backups = directory.listFiles(new JsonFileFilter(2));
        if (backups != null) {
            for (File backup : backups) {
                String name = backup.getName();
                File target = new File(directory, name.substring(0, name.length() - 4));
                if (!target.exists() && !backup.renameTo(target)) {
                    Logger.warn(tag + " 无法恢复任务状态备份: " + backup.getName());
                } else if (target.exists() && backup.exists() && !backup.delete()) {
                    Logger.warn(tag + " 无法清理已过期任务状态备份: " + backup.getName());
                }
            }
        }
        File[] partials = directory.listFiles(new JsonFileFilter(3));
        if (partials == null) return;
        for (File partial : partials) {
            // 删除未发布的暂存文件。
            if (!partial.delete()) Logger.warn(tag + " 无法清理未发布任务状态: " + partial.getName());
        }
    }

    /**
     * Gives 64 lowercase hex characters. value & 0xff maps negative bytes to 0..255, so -1 prints
     * ff.
     */
    public static String sha256Hex(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
