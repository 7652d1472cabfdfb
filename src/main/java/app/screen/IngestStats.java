/*
 * Mutable counters that the ingest read loop updates and its metrics logging reads, per
 * connection.
 */
package app.screen;

public final class IngestStats {
    public long lastChunkTime;
    public long chunkCount;
    public long byteCount;
    public int lastChunkBytes;
    public final long startTime = System.currentTimeMillis();
    public long lastLogTime = startTime;
}
