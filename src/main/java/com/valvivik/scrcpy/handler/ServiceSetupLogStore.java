/*
 * Keeps a rolling store of setup-task logs as plain files in one directory, with one file per
 * task, and lets callers list them and read them in pieces. A task calls begin, then append for
 * each event, then finish; each file is created with a `.active` suffix and renamed to `.log` once
 * its result line is written. Any `.active` file that no task in this process owns is treated as
 * interrupted: it gets an INTERRUPTED result and is renamed. Listing and reading rescan the
 * directory and rebuild entries from each file's name and its `@meta` and `@result` JSON lines.
 * Old `.log` files beyond the newest thirty are deleted, and public mutating and reading methods
 * are synchronized on the single instance.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class ServiceSetupLogStore {
    private static final String TAG = "ServiceSetupLogs";
    /**
     * Retention cap used both by trim, which deletes finished logs past this rank, and by
     * listNewestFirst, which never returns more than this many entries.
     */
    static final int MAX_LOGS = 30;
    /**
     * Upper bound on one read chunk; read rejects a larger maxBytes instead of clamping it.
     */
    static final int MAX_CHUNK_BYTES = 32 * 1024;
    /**
     * Files larger than this cannot be read at all; read fails with RESPONSE_TOO_LARGE whatever
     * the offset.
     */
    static final long MAX_SNAPSHOT_BYTES = 1024L * 1024L;

    private static final ServiceSetupLogStore INSTANCE = new ServiceSetupLogStore();
    private final File root;
    private final String warning;
    /**
     * Names of `.active` files whose session is still running in this process, so
     * convergeInterrupted does not mark them interrupted; added in begin and removed in both paths
     * of finish.
     */
    private final HashSet<String> liveActiveFiles = new HashSet<>();
    /**
     * Seeded with the current time and incremented once per begin, giving the sort in scan a
     * tiebreaker for logs that started in the same millisecond.
     */
    private final AtomicLong entrySequence = new AtomicLong(System.currentTimeMillis());

    public static final class Entry {
        final File file;
        final String logId;
        final String requestId;
        final String operation;
        final String targetVersion;
        final long sequence;
        final long startedAt;
        final long finishedAt;
        final long durationMs;
        final String result;
        final String summary;
        final long sizeBytes;

        public Entry(File file, String logId, String requestId, String operation, String targetVersion,
              long sequence, long startedAt, long finishedAt, long durationMs, String result,
              String summary, long sizeBytes) {
            this.file = file;
            this.logId = logId;
            this.requestId = requestId;
            this.operation = operation;
            this.targetVersion = targetVersion;
            this.sequence = sequence;
            this.startedAt = startedAt;
            this.finishedAt = finishedAt;
            this.durationMs = durationMs;
            this.result = result;
            this.summary = summary;
            this.sizeBytes = sizeBytes;
        }

        /**
         * Writes operation under both "operation" and "trigger", so both keys always hold the same
         * value.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("formatVersion", 1);
            json.put("logId", logId);
            json.put("requestId", requestId);
            json.put("operation", operation);
            json.put("trigger", operation);
            json.put("targetVersion", targetVersion);
            json.put("sequence", sequence);
            json.put("startedAtEpochMs", startedAt);
            json.put("finishedAtEpochMs", finishedAt);
            json.put("durationMs", durationMs);
            json.put("result", result);
            json.put("summary", summary);
            json.put("sizeBytes", sizeBytes);
            return json;
        }
    }

    /**
     * One slice of a log returned by read; nextOffset is the offset to pass next, and snapshotSize
     * with revision lets the caller pin later reads to the same file state.
     */
    public static final class Chunk {
        final Entry entry;
        final long offset;
        final long nextOffset;
        final long snapshotSize;
        final String revision;
        final byte[] content;
        final boolean eof;

        public Chunk(Entry entry, long offset, long nextOffset, long snapshotSize, String revision,
              byte[] content, boolean eof) {
            this.entry = entry;
            this.offset = offset;
            this.nextOffset = nextOffset;
            this.snapshotSize = snapshotSize;
            this.revision = revision;
            this.content = content;
            this.eof = eof;
        }
    }

    /**
     * The code string is a machine-readable reason such as INVALID_LOG_ID or SNAPSHOT_CHANGED,
     * kept apart from the human message.
     */
    public static final class LogException extends Exception {
        final String code;
        public LogException(String code, String message) { super(message); this.code = code; }
    }

    public static ServiceSetupLogStore getInstance() { return INSTANCE; }

    /**
     * Tries the preferred directory first and falls back when it cannot be created, read or
     * written; the fallback is not rechecked, and the stored warning is later emitted into every
     * new session.
     */
    private ServiceSetupLogStore() {
        File selected = new File(RuntimePaths.get().getPreferredServiceSetupLogDir());
        String warn = "";
        if (!ensureDirectory(selected)) {
            selected = new File(RuntimePaths.get().getFallbackServiceSetupLogDir());
            ensureDirectory(selected);
            Logger.warn(TAG + " 首选安装日志目录不可用，已回退到 Runtime 管理目录: " + selected);
            warn = "首选安装日志目录不可用，已回退到 Runtime 管理目录";
        }
        root = selected;
        warning = warn;
        // Runs before trim so leftovers from an earlier process are closed and renamed to `.log`
        // first, which makes them eligible for trimming.
        convergeInterrupted();
        trim();
    }

    /**
     * Returns null rather than throwing on any failure, so callers must handle a missing session.
     */
    public synchronized ServiceSetupLogSession begin(String requestId, String operation, String targetVersion) {
        try {
            if (!ensureDirectory(root)) return null;
            long start = System.currentTimeMillis();
            // Builds ids of the form `s-<millis>-<8 hex>`, which is exactly the pattern read later
            // accepts.
            String id = "s-" + start + "-" +
                    UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            // The name embeds the start time twice, as `setup-<millis>-s-<millis>-<hex>.active`;
            // scan splits on '-' and relies on this layout.
            File active = resolveManaged("setup-" + start + "-" + id + ".active", false);
            JSONObject meta = new JSONObject();
            meta.put("formatVersion", 1); meta.put("logId", id); meta.put("requestId", clean(requestId));
            meta.put("operation", clean(operation)); meta.put("targetVersion", clean(targetVersion));
            meta.put("startedAtEpochMs", start); meta.put("sequence", entrySequence.incrementAndGet());
            // The header and its `@meta` JSON line are written in truncate mode and synced, so the
            // metadata scan needs is on disk before any event line.
            write(active, "logId: " + id + "\nrequestId: " + clean(requestId) + "\noperation: " + clean(operation) +
                    "\ntargetVersion: " + clean(targetVersion) + "\nstartedAt: " + iso(start) +
                    "\nresult: RUNNING\n\n@meta " + meta + "\n", false, true);
            // Registered before the first event is logged, so a convergeInterrupted run from a
            // concurrent listing cannot close this session's file.
            liveActiveFiles.add(active.getName());
            ServiceSetupLogSession session = new ServiceSetupLogSession(this, active, id, requestId, start, operation);
            session.event("开始", "信息", "Cursor 设备端初始化任务开始");
            if (!warning.isEmpty()) session.event("日志", "警告", warning);
            trim();
            return session;
        } catch (Throwable t) {
            Logger.warn(TAG + " 创建日志失败: " + t.getMessage());
            return null;
        }
    }

    /**
     * Event lines are appended without sync; only the header and the finishing lines force a sync.
     */
    public synchronized void append(ServiceSetupLogSession session, long step, String phase,
                             String level, String message) {
        try {
            // Once finish has renamed the file, the `.active` name no longer exists, so
            // resolveManaged throws; the catch below logs it and the late event is dropped.
            if (!isManagedRegular(session.activeFile, true)) return;
            String line = "[" + iso(System.currentTimeMillis()) + "][" + step + "][" +
                    clean(phase) + "][" + clean(level) + "] " + clean(message) + "\n";
            write(session.activeFile, line, true, false);
        } catch (Throwable t) {
            Logger.warn(TAG + " 追加日志失败 logId=" + session.logId + ": " + t.getMessage());
        }
    }

    public synchronized void finish(ServiceSetupLogSession session, long step, String result,
                             String summary) {
        try {
            long now = System.currentTimeMillis();
            appendRaw(session.activeFile, "[" + iso(now) + "][" + step + "][结果][信息] " +
                    clean(summary) + "\n");
            JSONObject fact = new JSONObject();
            fact.put("result", clean(result)); fact.put("finishedAtEpochMs", now);
            fact.put("durationMs", Math.max(0, now - session.startedAt));
            fact.put("summary", clean(summary));
            appendRaw(session.activeFile, "@result " + fact + "\n");
            File target = resolveManaged(session.activeFile.getName().replace(".active", ".log"), false);
            if (!session.activeFile.renameTo(target)) {
                Logger.warn(TAG + " 日志终态重命名失败: " + session.activeFile);
            }
            // Removed even when the rename failed, so a leftover `.active` file is later picked up
            // by convergeInterrupted and marked INTERRUPTED.
            liveActiveFiles.remove(session.activeFile.getName());
            trim();
        } catch (Throwable t) {
            // Also released on failure, so the name does not stay pinned and a later
            // convergeInterrupted run can close the file.
            liveActiveFiles.remove(session.activeFile.getName());
            Logger.warn(TAG + " 完成日志失败 logId=" + session.logId + ": " + t.getMessage());
        }
    }

    public String getWarning() { return warning; }

    /**
     * Closes orphaned `.active` files and trims before scanning, so the listing reflects the
     * store's current state.
     */
    public synchronized List<Entry> listNewestFirst(int limit) {
        convergeInterrupted(); trim();
        List<Entry> entries = scan();
        // Clamps limit to the range 1 through MAX_LOGS: a limit of 0 returns one entry, and 100
        // returns at most 30.
        int n = Math.max(1, Math.min(MAX_LOGS, limit));
        return new ArrayList<>(entries.subList(0, Math.min(n, entries.size())));
    }

    public synchronized Chunk read(String logId, long offset, int maxBytes, Long snapshotSize, String revision)
            throws LogException {
        // The id is matched against a strict pattern before any file is touched, so arbitrary text
        // never reaches a lookup.
        if (logId == null || !logId.matches("s-[0-9]{10,17}-[a-fA-F0-9]{8}")) {
            throw new LogException("INVALID_LOG_ID", "日志标识无效");
        }
        if (offset < 0 || maxBytes <= 0 || maxBytes > MAX_CHUNK_BYTES) {
            throw new LogException("INVALID_OFFSET", "日志读取位置无效");
        }
        Entry found = null; File file = null;
        for (Entry item : scan()) if (logId.equals(item.logId)) { found = item; file = item.file; break; }
        if (found == null || file == null) throw new LogException("LOG_NOT_FOUND", "日志不存在");
        try { if (!isManagedRegular(file, true)) throw new LogException("LOG_READ_FAILED", "日志文件无效"); }
        catch (LogException e) { throw e; }
        catch (Exception e) { throw new LogException("LOG_READ_FAILED", "日志路径校验失败"); }
        long size = file.length();
        if (size > MAX_SNAPSHOT_BYTES) throw new LogException("RESPONSE_TOO_LARGE", "日志超过保护上限");
        String currentRevision = revision(file, size);
        // On the first read snapshotSize is null and no check runs; on later reads, if the size or
        // the time-and-size revision differs from what the caller pinned, the read fails instead
        // of returning bytes from a changed file.
        if (snapshotSize != null && (snapshotSize != size || !currentRevision.equals(revision))) {
            throw new LogException("SNAPSHOT_CHANGED", "日志快照已变化");
        }
        // An offset equal to size is allowed and yields an empty chunk with eof true.
        if (offset > size) throw new LogException("INVALID_OFFSET", "日志读取位置超过快照");
        byte[] data = readCompleteLines(file, offset, maxBytes, size);
        long next = offset + data.length;
        // For example, with offset 0, maxBytes 32768 and size 50000, if the last newline in the
        // first 32768 bytes is at index 32000, the chunk holds 32001 bytes, nextOffset is 32001
        // and eof is false.
        return new Chunk(found, offset, next, size, currentRevision, data, next >= size);
    }

    /**
     * Rebuilds entries from the directory on every call; files with foreign names, files outside
     * root and files that fail to parse are skipped rather than failing the scan.
     */
    private List<Entry> scan() {
        ArrayList<Entry> result = new ArrayList<>();
        File[] files = root.listFiles(); if (files == null) return result;
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("setup-[0-9]{10,17}-s-[0-9]{10,17}-[a-fA-F0-9]{8}\\.(log|active)")) continue;
            try {
                if (!isManagedRegular(file, true)) continue;
                // For `setup-1700-s-1700-abcd1234.log`, splitting on '-' gives parts[1]="1700",
                // parts[3]="1700" and parts[4]="abcd1234.log", so the id becomes
                // `s-1700-abcd1234`.
                String[] parts = name.split("-"); long started = Long.parseLong(parts[1]);
                String id = "s-" + parts[3] + "-" + parts[4].substring(0, 8);
                // Only the first 64 KiB is read to find the `@meta` and `@result` lines;
                // findJsonLine returns an empty object when a line is absent, so the opt defaults
                // below apply.
                String text = readText(file, 64 * 1024); JSONObject meta = findJsonLine(text, "@meta ");
                JSONObject fact = findJsonLine(text, "@result ");
                // With no `@result` line, the result is RUNNING for an `.active` file and UNKNOWN
                // for a `.log` file.
                result.add(new Entry(file, id, meta.optString("requestId", ""),
                        meta.optString("operation", ""), meta.optString("targetVersion", ""),
                        meta.optLong("sequence", 0), started, fact.optLong("finishedAtEpochMs", 0),
                        fact.optLong("durationMs", 0), fact.optString("result", name.endsWith(".active") ? "RUNNING" : "UNKNOWN"),
                        fact.optString("summary", ""), file.length()));
            } catch (Throwable t) {
                Logger.warn(TAG + " 忽略非法日志文件 " + name + ": " + t.getMessage());
            }
        }
        // Sorts newest first by start time, then by higher sequence, then by logId in reverse
        // order.
        Collections.sort(result, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                int c = compareLongDescending(a.startedAt, b.startedAt); if (c != 0) return c;
                c = compareLongDescending(a.sequence, b.sequence); if (c != 0) return c;
                return b.logId.compareTo(a.logId);
            }
        });
        return result;
    }

    /**
     * Returns -1 when a is larger, so sorting with it puts larger values first.
     */
    private static int compareLongDescending(long a, long b) {
        return a == b ? 0 : (a < b ? 1 : -1);
    }

    /**
     * Walks entries from rank MAX_LOGS onward in newest-first order; a failed delete is only
     * logged, and the next trim retries it.
     */
    private synchronized void trim() {
        List<Entry> entries = scan();
        for (int i = MAX_LOGS; i < entries.size(); i++) {
            File file = entries.get(i).file;
            // Running logs are never trimmed, so the store can briefly hold more than MAX_LOGS
            // files.
            if (file.getName().endsWith(".active")) continue;
            try {
                if (isManagedRegular(file, true) && !file.delete()) {
                    Logger.warn(TAG + " 裁剪日志失败，稍后重试: " + file.getName());
                }
            } catch (Throwable t) {
                Logger.warn(TAG + " 裁剪日志异常: " + t.getMessage());
            }
        }
    }

    /**
     * Appends an INTERRUPTED result to each `.active` file that this process does not own, then
     * renames it to `.log`; a failed rename leaves it as `.active`, and it is handled again on a
     * later call.
     */
    private synchronized void convergeInterrupted() {
        File[] files = root.listFiles(); if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("setup-[0-9]{10,17}-s-[0-9]{10,17}-[a-fA-F0-9]{8}\\.active")) continue;
            if (liveActiveFiles.contains(name)) continue;
            try {
                if (!isManagedRegular(file, true)) continue;
                long now = System.currentTimeMillis();
                JSONObject fact = new JSONObject();
                fact.put("result", "INTERRUPTED"); fact.put("finishedAtEpochMs", now);
                fact.put("summary", "上次安装/升级任务因进程退出未正常结束");
                appendRaw(file, "[" + iso(now) + "][0][结果][中断] 上次任务异常中断\n@result " + fact + "\n");
                file.renameTo(resolveManaged(name.replace(".active", ".log"), false));
            } catch (Throwable t) {
                Logger.warn(TAG + " 收敛 active 失败: " + t.getMessage());
            }
        }
    }

    /**
     * Throws SecurityException rather than returning false, so callers such as scan and trim catch
     * Throwable around it.
     */
    private File resolveManaged(String fileName, boolean mustExist) throws IOException {
        if (fileName.contains("/") || fileName.contains("\\")) throw new SecurityException("非法文件名");
        File canonicalRoot = root.getCanonicalFile();
        File file = new File(canonicalRoot, fileName).getCanonicalFile();
        // Comparing canonical paths against the root plus a separator rejects names such as `..`
        // and symlinks that resolve outside root, and also rejects root itself.
        if (!file.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
            throw new SecurityException("路径越界");
        }
        if (mustExist && !file.exists()) throw new SecurityException("文件不存在");
        return file;
    }

    /**
     * True only when the file's own canonical path equals its resolved name under root and it is a
     * regular file, which excludes directories and entries that point elsewhere.
     */
    private boolean isManagedRegular(File file, boolean mustExist) throws IOException {
        File canonical = resolveManaged(file.getName(), mustExist);
        return canonical.equals(file.getCanonicalFile()) && canonical.isFile();
    }

    private static boolean ensureDirectory(File directory) {
        return (directory.isDirectory() || directory.mkdirs()) && directory.canRead() &&
                directory.canWrite();
    }

    /**
     * Replacing CR and LF keeps every record on one line, which the line-based parsing in
     * findJsonLine and the newline trimming in readCompleteLines depend on; the result is capped
     * at 512 characters.
     */
    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 512 ? clean.substring(0, 512) : clean;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        String value = format.format(new Date(millis));
        // SimpleDateFormat's Z gives an offset such as +0800; a colon is inserted before the last
        // two characters to produce +08:00.
        return value.length() >= 5 ? value.substring(0, value.length() - 2) + ":" +
                value.substring(value.length() - 2) : value;
    }

    /**
     * When sync is true, the file descriptor is synced after flushing so the bytes reach the
     * device before returning.
     */
    private static void write(File file, String text, boolean append, boolean sync) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file, append)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
            if (sync) stream.getFD().sync();
        }
    }

    private static void appendRaw(File file, String text) throws IOException {
        write(file, text, true, true);
    }

    /**
     * Returns the first line with the prefix; if that line does not parse, the search stops and an
     * empty object is returned rather than trying later lines.
     */
    private static JSONObject findJsonLine(String text, String prefix) {
        for (String line : text.split("\\r?\\n")) {
            if (!line.startsWith(prefix)) continue;
            try { return new JSONObject(line.substring(prefix.length())); }
            catch (Exception ignored) { break; }
        }
        return new JSONObject();
    }

    /**
     * Reads at most max bytes and stops early at end of stream, decoding only the bytes actually
     * read.
     */
    private static String readText(File file, int max) throws IOException {
        int size = (int) Math.min(file.length(), max); byte[] data = new byte[size];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < size) {
                int read = input.read(data, offset, size - offset);
                if (read < 0) break;
                offset += read;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }

    private static byte[] readCompleteLines(File file, long offset, int maxBytes, long snapshotSize)
            throws LogException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // The buffer is capped by both maxBytes and the bytes left before the snapshot size,
            // so bytes appended after the snapshot are not read.
            input.seek(offset); byte[] buffer = new byte[(int) Math.min(maxBytes, snapshotSize - offset)];
            int read = input.read(buffer); if (read <= 0) return new byte[0];
            // Only a chunk that ends before the snapshot end is cut back to its last newline; the
            // final chunk may end mid-line.
            if (offset + read < snapshotSize) {
                while (read > 0 && buffer[read - 1] != '\n') read--;
                // A single line longer than maxBytes can never be returned, so the read fails
                // rather than looping with no progress.
                if (read == 0) throw new LogException("LOG_READ_FAILED", "单行日志超过分块上限");
            }
            byte[] trimmed = new byte[read]; System.arraycopy(buffer, 0, trimmed, 0, read); return trimmed;
        } catch (LogException e) { throw e; }
        catch (Exception e) { throw new LogException("LOG_READ_FAILED", "读取日志失败"); }
    }

    private static String revision(File file, long size) throws LogException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The revision hashes only the modification time and the size, not the content, so it
            // changes when the file is appended to or its timestamp changes.
            digest.update((file.lastModified() + ":" + size).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest()) result.append(String.format(Locale.US, "%02x", value));
            return result.toString();
        } catch (Exception e) {
            throw new LogException("LOG_READ_FAILED", "无法生成日志快照");
        }
    }
}
