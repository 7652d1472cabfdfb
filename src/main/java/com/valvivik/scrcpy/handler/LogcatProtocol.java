/*
 * Parses one line of logcat threadtime output into time, pid, tid, level, tag and message, adding
 * the year that the line itself lacks, and holds numeric limits for logcat buffering and batching.
 * Separator lines, lines that do not match the format and lines whose fields fail to convert all
 * give null instead of an exception.
 */
package com.valvivik.scrcpy.handler;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared, protocol-only logcat helpers.
 */
public final class LogcatProtocol {
    public static final int VERSION = 2;
    public static final int DEFAULT_INITIAL_TAIL_LINES = 200;
    public static final int MAX_BUFFER_ITEMS = 1000;
    public static final int MAX_BUFFER_BYTES = 2 * 1024 * 1024;
    public static final int MAX_ITEM_BYTES = 32 * 1024;
    public static final int DEFAULT_BATCH_BYTES = 128 * 1024;
    public static final int MIN_BATCH_BYTES = 32 * 1024;
    public static final int MAX_BATCH_BYTES = 128 * 1024;
    public static final int DEFAULT_BATCH_ITEMS = 50;
    public static final int MAX_BATCH_ITEMS = 100;
    public static final int DEFAULT_BATCH_INTERVAL_MS = 400;
    public static final int MIN_BATCH_INTERVAL_MS = 300;
    public static final int MAX_BATCH_INTERVAL_MS = 1000;
    public static final int MAX_INITIAL_TAIL_LINES = 1000;
    public static final int MAX_IN_FLIGHT = 2;
    public static final long ACK_TIMEOUT_MS = 5000L;
    public static final long LEASE_MS = 15000L;

    /**
     * The tag group is lazy and stops at the first colon, so padded tags keep their trailing
     * spaces: "MyTag   : hi" gives tag "MyTag   " and message "hi".
     */
    private static final Pattern THREADTIME = Pattern.compile(
            "^(\\d{2})-(\\d{2})\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEF])\\s+(.+?):\\s?(.*)$");

    private LogcatProtocol() {}

    /**
     * Immutable result of parseThreadtime; time is a year-prefixed string shaped like yyyy-MM-dd
     * HH:mm:ss.SSS, and level is a single letter among V, D, I, W, E and F.
     */
    public static final class ParsedLine {
        public final String time;
        public final int pid;
        public final int tid;
        public final String level;
        public final String tag;
        public final String message;

        public ParsedLine(String time, int pid, int tid, String level, String tag, String message) {
            this.time = time;
            this.pid = pid;
            this.tid = tid;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    /**
     * The year comes from the given calendar and is corrected across a year boundary. If the
     * calendar is in January and the line says month 12, the previous year is used; if the
     * calendar is in December and the line says 01, the next year is used; otherwise the
     * calendar's own year applies.
     */
    public static ParsedLine parseThreadtime(String line, Calendar calendar) {
        // Lines with this prefix mark the start of a logcat buffer and carry no entry.
        if (line == null || line.startsWith("--------- beginning of")) {
            return null;
        }
        Matcher matcher = THREADTIME.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        // A pid or tid too large for int, or a null calendar, throws inside this block and becomes
        // a null result.
        try {
            int month = Integer.parseInt(matcher.group(1));
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            if (currentMonth == 1 && month == 12) {
                year--;
            }
            if (currentMonth == 12 && month == 1) {
                year++;
            }
            String time = String.format(Locale.ROOT, "%04d-%s-%s %s",
                    year, matcher.group(1), matcher.group(2), matcher.group(3));
            return new ParsedLine(
                    time,
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    matcher.group(6),
                    matcher.group(7),
                    matcher.group(8));
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
