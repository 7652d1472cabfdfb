/*
 * Writes module-tagged lines such as "[TRACE_net] msg" to Logger and also prints them to standard
 * output unless the log file has reached 8 MiB. debug does nothing unless RuntimeDebugFlags
 * enables it.
 */
package com.valvivik.scrcpy.util;

import java.io.File;

/**
 * 轻量 trace/debug 日志：写入 Logger，并在日志文件未超限时同时输出到标准输出。
 */
public final class TraceLogger {
    /**
     * 8 MiB, which is 8,388,608 bytes.
     */
    private static final long MAX_STDOUT_LOG_BYTES = 8L * 1024L * 1024L;
    private static long lastSizeWarnMs;

    private TraceLogger() {
    }

    public static void trace(String module, String message) {
        String line = "[TRACE_" + module + "] " + message;
        Logger.info(line);
        if (canWriteStdout()) {
            System.out.println(line);
        }
    }

    public static void debug(String module, String message) {
        if (!RuntimeDebugFlags.isDebugEnabled()) {
            return;
        }
        String line = "[DEBUG_" + module + "] " + message;
        Logger.debug(line);
        if (canWriteStdout()) {
            System.out.println(line);
        }
    }

    /**
     * Reports only the length, with null counted as 0. For example, "abc" gives "textLength=3".
     */
    public static String sanitizeTextLength(String text) {
        return "textLength=" + (text == null ? 0 : text.length());
    }

    private static boolean canWriteStdout() {
        File logFile = new File(RuntimePaths.get().getLogFile());
        // A log file that is missing counts as under the limit. Once the file is over the limit,
        // the warning is logged at most once per 60 s.
        if (!logFile.exists() || logFile.length() < MAX_STDOUT_LOG_BYTES) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - lastSizeWarnMs > 60_000L) {
            lastSizeWarnMs = now;
            Logger.warn("[TRACE] valvivik.log 超过 " + MAX_STDOUT_LOG_BYTES + " bytes，暂停 trace 落盘以保护临时目录");
        }
        return false;
    }
}
