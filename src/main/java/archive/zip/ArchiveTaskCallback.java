package archive.zip;

import app.util.GatewayCallbacks;

import com.valvivik.scrcpy.archive.ArchiveException;
import com.valvivik.scrcpy.filetask.FileIoPermit;

import org.json.JSONObject;

/** Progress and cancellation hook of one running archive task: yields the I/O permit and records progress and results. */
public final class ArchiveTaskCallback {

    public final ArchiveTaskManager manager;
    public final ArchiveTask task;
    public final FileIoPermit permit;

    public ArchiveTaskCallback(ArchiveTaskManager manager, ArchiveTask task, FileIoPermit permit) {
        this.manager = manager;
        this.task = task;
        this.permit = permit;
    }

    public final void runArchive() throws ArchiveException {
        try {
            permit.yieldSlice(new GatewayCallbacks(this, 2));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to ArchiveException, so callers
            // further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new ArchiveException("CANCELLED", "归档任务已取消", e);
        }
    }

    public final void setOutput(String entry, long processed, long bytes) throws ArchiveException {
        // Runs first so a cancelled task throws before any progress field changes.
        runArchive();
        task.currentEntry = entry;
        task.entriesProcessed = processed;
        task.bytesProcessed = bytes;
        ArchiveTaskManager.touchTask(task);
        manager.broadcastProgress(task, false);
    }

    public final void appendResult(JSONObject result) {
        // The results array is locked on its own monitor for concurrent appends. The counters
        // below are updated under the same monitor.
        synchronized (task.results) {
            task.results.put(result);
        }
        String outputPath = result.optString("outputPath", "");
        if (!outputPath.isEmpty()) {
            task.outputPath = outputPath;
        }
        // A result without a status counts as failed. Both "published" and "cleanup_pending" count
        // as published.
        String resultStatus = result.optString("status", "failed");
        synchronized (task.results) {
            if ("published".equals(resultStatus) || "cleanup_pending".equals(resultStatus)) {
                task.publishedTopLevelCount++;
            } else {
                task.failedTopLevelCount++;
            }
        }
        task.resultKind = "partial";
        ArchiveTaskManager.touchTask(task);
        ArchiveTaskManager.persistTask(task);
        manager.broadcastProgress(task, true);
    }

    public final void setArchiveSize(long entriesTotal, long bytesTotal) throws ArchiveException {
        // Limits are 100000 entries or 107374182400 bytes (100 × 1024³). The check runs before the
        // totals are stored, so an oversized archive leaves the old totals unchanged.
        if (entriesTotal > 100000L || bytesTotal > 107374182400L) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "归档规模超过限制");
        }
        task.entriesTotal = entriesTotal;
        task.bytesTotal = bytesTotal;
        ArchiveTaskManager.touchTask(task);
        manager.broadcastProgress(task, false);
    }
}
