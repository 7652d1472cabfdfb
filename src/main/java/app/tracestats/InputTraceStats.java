package app.tracestats;

import com.valvivik.scrcpy.util.TraceLogger;

import java.util.Map;
import java.util.TreeMap;

/**
 * 输入链路计数：按类别统计触控、丢弃、移动与 hover 次数，每 5 秒随下一次记录输出一行 INPUT 汇总。
 */
public final class InputTraceStats {

    private static final long REPORT_INTERVAL_MS = 5000L;

    private static final Map<String, Long> COUNTS = new TreeMap<>();
    private static long windowStart = System.currentTimeMillis();
    private static int lastX;
    private static int lastY;

    private InputTraceStats() {
    }

    public static void recordDrop(String reason, int x, int y) {
        record("drop." + reason, x, y);
    }

    public static void recordTouch(String kind, int x, int y) {
        record("touch." + kind, x, y);
    }

    public static void recordFlushMove(int dx, int dy, int cursorX, int cursorY) {
        record("move", cursorX, cursorY);
    }

    public static void recordHover(int x, int y) {
        record("hover", x, y);
    }

    private static synchronized void record(String key, int x, int y) {
        COUNTS.merge(key, 1L, Long::sum);
        lastX = x;
        lastY = y;
        long now = System.currentTimeMillis();
        if (now - windowStart >= REPORT_INTERVAL_MS) {
            TraceLogger.debug("INPUT", "输入统计 " + (now - windowStart) + "ms " + COUNTS + " last=" + lastX + "," + lastY);
            COUNTS.clear();
            windowStart = now;
        }
    }
}
