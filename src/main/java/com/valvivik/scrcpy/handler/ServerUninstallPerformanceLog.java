/*
 * Writes a per-request, append-only text log of uninstall timing. begin creates a file named from
 * the start time and the cleaned request id, writes a START line and prunes old logs. If setup
 * fails, it returns an instance with a null file, so later event, phase and finish calls write
 * nothing. Each line holds a timestamp, the milliseconds elapsed since begin, a category, a status
 * and the cleaned detail. One static lock serializes appends and pruning across all instances.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class ServerUninstallPerformanceLog {
    private static final String TAG = "ServerUninstallPerf";
    private static final Object FILE_LOCK = new Object();
    private static final int MAX_LOGS = 10;

    private final File file;
    private final long startedAt;

    private ServerUninstallPerformanceLog(File file, long startedAt) {
        this.file = file;
        this.startedAt = startedAt;
    }

    public static ServerUninstallPerformanceLog begin(String requestId) {
        long now = System.currentTimeMillis();
        File dir = new File(RuntimePaths.get().getServerUninstallPerformanceLogDir());
        try {
            // The second isDirectory check covers the directory being created elsewhere between
            // the first check and mkdirs, in which case mkdirs returns false.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                Logger.warn(TAG + " 无法创建日志目录: " + dir);
                return new ServerUninstallPerformanceLog(null, now);
            }
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so "a/b c" yields "a_b_c". This keeps the file inside dir and matching
            // trim's pattern.
            String id = requestId == null ? "unknown" : requestId.replaceAll("[^A-Za-z0-9._-]", "_");
            ServerUninstallPerformanceLog log = new ServerUninstallPerformanceLog(
                    new File(dir, "uninstall-" + now + "-" + id + ".log"), now);
            log.event("SESSION", "START", "requestId=" + id);
            // Pruning runs after the START line is written, so the new file already exists and
            // counts among the kept logs.
            trim(dir);
            return log;
        } catch (Throwable e) {
            Logger.warn(TAG + " 创建日志失败: " + e.getMessage());
            return new ServerUninstallPerformanceLog(null, now);
        }
    }

    public void event(String category, String status, String detail) {
        if (file == null) return;
        long now = System.currentTimeMillis();
        StringBuilder line = new StringBuilder()
                .append('[').append(timestamp(now)).append(']')
                .append("[elapsedMs=").append(Math.max(0, now - startedAt)).append(']')
                .append('[').append(clean(category)).append(']')
                .append('[').append(clean(status)).append("] ")
                .append(clean(detail)).append('\n');
        synchronized (FILE_LOCK) {
            // Each line opens the file in append mode and closes it under FILE_LOCK, so no handle
            // is held between events and lines from concurrent logs don't interleave.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
            } catch (Throwable e) {
                Logger.warn(TAG + " 写入日志失败: " + e.getMessage());
            }
        }
    }

    public void finish(String status, boolean finalizerStillRunning, String errorCode) {
        event("SESSION", status, "totalDurationMs=" + Math.max(0, System.currentTimeMillis() - startedAt)
                + " allowFinalizer=" + finalizerStillRunning + " errorCode=" + clean(errorCode));
    }

    /**
     * Missing keys take defaults, e.g. {"status":"OK","durationMs":42} logs status OK with
     * "durationMs=42 ok=false errorCode= detail=".
     */
    public void phase(String name, JSONObject safe) {
        if (safe == null) return;
        event(name, safe.optString("status", "UNKNOWN"), "durationMs=" + safe.optLong("durationMs", 0)
                + " ok=" + safe.optBoolean("ok", false)
                + " errorCode=" + safe.optString("errorCode", "")
                + " detail=" + safe.optString("detail", ""));
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Replacing CR and LF keeps every event on one line; longer values are cut to 800
        // characters.
        String clean = value.replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 800 ? clean.substring(0, 800) : clean;
    }

    private static String timestamp(long now) {
        // The pattern's Z prints a numeric zone offset such as +0000.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date(now));
    }

    // Keeps only the newest MAX_LOGS uninstall logs in the directory.
    private static void trim(File dir) {
        synchronized (FILE_LOCK) {
            // Only names with a 10–17 digit timestamp, as begin produces, are counted or deleted;
            // other files are left alone.
            File[] files = dir.listFiles((ignored, name) -> name.matches("uninstall-[0-9]{10,17}-[A-Za-z0-9._-]+\\.log"));
            if (files == null || files.length <= MAX_LOGS) return;
            // Sorted newest first by modification time, indices from MAX_LOGS on are the oldest,
            // e.g. with 12 files indices 10 and 11 are deleted.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (int index = MAX_LOGS; index < files.length; index++) {
                if (!files[index].delete()) {
                    Logger.warn(TAG + " 删除过期日志失败: " + files[index].getName());
                }
            }
        }
    }
}
