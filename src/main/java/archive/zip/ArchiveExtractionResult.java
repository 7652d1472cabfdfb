package archive.zip;

import java.io.File;

import org.json.JSONArray;

/** Outcome of publishing an extracted archive: output, counters and the per-item results. */
public final class ArchiveExtractionResult {

    public final String outputPath;
    public final boolean publishAtomic;
    public final boolean cleanupPending;
    public final long entriesProcessed;
    public final long bytesProcessed;
    public final JSONArray results;
    public final int published;
    public final int failed;
    public final int renamed;

    public ArchiveExtractionResult(String outputPath, boolean publishAtomic, boolean cleanupPending,
                long entriesProcessed, long bytesProcessed,
                JSONArray results, int published, int failed, int renamed) {
        this.outputPath = outputPath;
        this.publishAtomic = publishAtomic;
        this.cleanupPending = cleanupPending;
        this.entriesProcessed = entriesProcessed;
        this.bytesProcessed = bytesProcessed;
        this.results = results;
        this.published = published;
        this.failed = failed;
        this.renamed = renamed;
    }

    /**
     * A single published item: the absolute path, an empty results array, one published, none
     * failed or renamed. The final field still lets the array contents change.
     */
    public static ArchiveExtractionResult create(File file, boolean publishAtomic, boolean cleanupPending,
                long entriesProcessed, long bytesProcessed) {
        return new ArchiveExtractionResult(file.getAbsolutePath(), publishAtomic, cleanupPending,
                entriesProcessed, bytesProcessed, new JSONArray(),
                1, 0, 0);
    }
}
