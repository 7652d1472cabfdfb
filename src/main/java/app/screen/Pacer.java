/*
 * Token bucket that throttles sends to bytesPerSec: acquire refills by elapsed time, spends tokens
 * when there are enough, and otherwise empties the bucket and sleeps once, after which the caller
 * proceeds without checking again. All state changes happen under the instance monitor, and the
 * sleep happens outside it.
 */
package app.screen;

public final class Pacer {

    public String mode = "balanced";
    public long bytesPerSec = 1024L * 1024L;
    public long tokens = bytesPerSec;
    public long lastRefillNanos = System.nanoTime();

    public final void acquire(int size) {
        if ("off".equals(mode) || size <= 0) {
            return;
        }
        final int sleepMs;
        synchronized (this) {
            final long now = System.nanoTime();
            final long elapsedNanos = Math.max(0L, now - lastRefillNanos);
            if (elapsedNanos > 0L) {
                // Refill is capped at one second of budget and the bucket at bytesPerSec;
                // lastRefillNanos moves only when at least one byte is added, so very short gaps
                // accumulate instead of being lost.
                final long add = Math.min(elapsedNanos, 1_000_000_000L) * bytesPerSec / 1_000_000_000L;
                if (add > 0L) {
                    tokens = Math.min(bytesPerSec, tokens + add);
                    lastRefillNanos = now;
                }
            }
            final long required = Math.max(1, size);
            if (tokens >= required) {
                tokens -= required;
                return;
            }
            // The sleep covers the shortfall at the budget rate, clamped to 1..12 ms: 20,000 bytes
            // short at 1,048,576 B/s is 19 ms, cut to 12.
            sleepMs = (int) Math.min(12, Math.max(1, (required - tokens) * 1000L / Math.max(1L, bytesPerSec)));
            tokens = 0L;
        }
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public final synchronized long getBytesPerSec() {
        return bytesPerSec;
    }

}
