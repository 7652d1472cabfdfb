/*
 * Holds the counters for one sender: totals per unit kind, bytes sent, per-lane arrays and drop
 * counts. Writers update fields inside synchronized(metrics) blocks, and getDroppedDelta and
 * snapshot synchronize on the same object, so reads and writes share one lock. snapshot builds a
 * rate line over the time since the last reset and can reset every counter to start a new window.
 */
package app.screen;

public final class SenderMetrics {

    /**
     * startMs is the base for rates and windowStartMs the start of the logging window; reset moves
     * both together.
     */
    public long startMs = System.currentTimeMillis();
    public long windowStartMs = startMs;
    public long readBytes;
    public long readChunks;
    public long units;
    public long frames;
    public long meta;
    public long config;
    public long key;
    public long delta;
    public long sendBytes;
    public long maxSendMs;
    public long droppedDelta;
    public long droppedDeltaBytes;
    /**
     * Per-lane arrays have at least one slot even for a lane count of zero, and writers clamp the
     * lane index into range.
     */
    public final long[] laneUnits;
    public final long[] laneBytes;
    public final long[] laneDroppedDelta;

    public SenderMetrics(int laneCount) {
        laneUnits = new long[Math.max(1, laneCount)];
        laneBytes = new long[Math.max(1, laneCount)];
        laneDroppedDelta = new long[Math.max(1, laneCount)];
    }

    /**
     * Joins values as a bracketed list, e.g. {3, 0, 2} gives [3,0,2]; an empty array gives [].
     */
    public static String formatLanes(long[] values) {
        final StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values[i]);
        }
        builder.append(']');
        return builder.toString();
    }

    public final synchronized long getDroppedDelta() {
        return droppedDelta;
    }

    /**
     * Not synchronized itself; snapshot calls it while holding the lock.
     */
    public final void reset(long now) {
        startMs = now;
        windowStartMs = now;
        readBytes = 0L;
        readChunks = 0L;
        units = 0L;
        frames = 0L;
        meta = 0L;
        config = 0L;
        key = 0L;
        delta = 0L;
        sendBytes = 0L;
        maxSendMs = 0L;
        droppedDelta = 0L;
        droppedDeltaBytes = 0L;
        for (int i = 0; i < laneUnits.length; i++) {
            laneUnits[i] = 0L;
            laneBytes[i] = 0L;
            laneDroppedDelta[i] = 0L;
        }
    }

    public final synchronized String snapshot(boolean reset) {
        final long now = System.currentTimeMillis();
        // Elapsed is at least 1 ms, so the divisions below never divide by zero.
        final long elapsed = Math.max(1L, now - startMs);
        // Bytes times 8 per millisecond equals kilobits per second: 250,000 bytes over 1000 ms
        // gives 2000.
        final long readKbps = readBytes * 8L / elapsed;
        final long sendKbps = sendBytes * 8L / elapsed;
        // Units per second: 90 units over 3000 ms gives 30.
        final long unitFps = units * 1000L / elapsed;
        final String result = "readBytes=" + readBytes
                + " readKbps=" + readKbps
                + " readChunks=" + readChunks
                + " units=" + units
                + " frames=" + frames
                + " meta=" + meta
                + " config=" + config
                + " key=" + key
                + " delta=" + delta
                + " unitFps=" + unitFps
                + " sendBytes=" + sendBytes
                + " sendKbps=" + sendKbps
                + " laneUnits=" + formatLanes(laneUnits)
                + " laneBytes=" + formatLanes(laneBytes)
                + " droppedDelta=" + droppedDelta
                + " droppedDeltaBytes=" + droppedDeltaBytes
                + " laneDroppedDelta=" + formatLanes(laneDroppedDelta)
                + " sinkFailed=0"
                + " maxSendMs=" + maxSendMs;
        // Reset reuses the same now as the rates, so the next window starts exactly where this one
        // ended.
        if (reset) {
            reset(now);
        }
        return result;
    }

}
