/*
 * Holds three untyped fields that each method casts to the type it needs, so one instance serves
 * either as a message dispatcher or as a progress helper for a delete or archive task. The
 * no-argument constructor fills a handler map and one executor per HandlerQueue. dispatch looks up
 * a binding by message type under the instance lock and passes it to enqueue, which wraps it in a
 * QueuedTask and submits it to that queue's executor. The three-argument constructor stores
 * whatever it is given. The delete methods then read current as a JSONObject and taskMap as a
 * BatchDeleteTask, while the archive methods read current as an ArchiveTask and executors as an
 * ArchiveTaskManager.
 */
package archive.zip;

import app.batchdelete.BatchDeleteTask;
import app.batchdelete.DeleteTaskManager;
import app.batchdelete.FileStat;
import app.util.GatewayCallbacks;
import com.valvivik.scrcpy.archive.ArchiveException;
import com.valvivik.scrcpy.filetask.FileIoPermit;
import com.valvivik.scrcpy.util.BoundedLooperExecutor;
import com.valvivik.scrcpy.util.Logger;
import app.dispatch.HandlerBinding;
import app.dispatch.HandlerQueue;
import app.dispatch.MessageContext;
import app.dispatch.NamedThreadFactory;
import app.dispatch.QueuedTask;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandlerCore {

    // What these fields hold depends on the constructor that created the instance.
    public final Object taskMap;
    public final Object executors;
    public final Object current;

    /**
     * In dispatcher mode taskMap maps message type to HandlerBinding, executors is an EnumMap
     * keyed by queue, and current only holds the thread-name prefix string.
     */
    public HandlerCore() {
        this.taskMap = new HashMap<>();
        String prefix = "MsgDispatcher";
        this.current = prefix;
        this.executors = new EnumMap<>(HandlerQueue.class);
        for (HandlerQueue q : HandlerQueue.values()) {
            // A queue labelled "clipboard" would get the thread name "MsgDispatcher-Clipboard".
            String threadName = prefix + "-" + capitalize(q.label);
            ExecutorService exec;
            if (q == HandlerQueue.CLIPBOARD) {
                exec = new BoundedLooperExecutor(threadName, q.capacity);
            } else {
                // SCREEN_START gets two threads and every other pooled queue one, so tasks on a
                // single-thread queue run in submission order.
                int threads = q == HandlerQueue.SCREEN_START ? 2 : 1;
                ThreadFactory tf = new NamedThreadFactory(threadName);
                // Core and max size are equal and the work queue is bounded by q.capacity, so once
                // it is full AbortPolicy makes execute throw, which enqueue reports as false.
                exec = new ThreadPoolExecutor(threads, threads,
                        0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(q.capacity), tf,
                        new ThreadPoolExecutor.AbortPolicy());
            }
            ((Map<HandlerQueue, ExecutorService>) executors).put(q, exec);
        }
    }

    /**
     * Marks the current entry tombstoned and the task phase deleting, refreshes the task, persists
     * it, then publishes progress with the flag set to true.
     */
    public final void tombstoneTask() throws JSONException {
        ((JSONObject) current).put("deleteState", "tombstoned");
        ((BatchDeleteTask) taskMap).phase = "deleting";
        DeleteTaskManager.touch((BatchDeleteTask) taskMap);
        DeleteTaskManager.persist((BatchDeleteTask) taskMap);
        ((DeleteTaskManager) executors).publishProgress((BatchDeleteTask) taskMap, true);
    }

    /**
     * Records the planned tombstone path and the device and inode of the file's earlier stat, then
     * persists without publishing progress.
     */
    public final void planTombstone(File tombstone, FileStat before) throws JSONException {
        ((JSONObject) current).put("deleteState", "tombstone_planned");
        ((JSONObject) current).put("tombstonePath", tombstone.getAbsolutePath());
        ((JSONObject) current).put("identityDevice", before.device);
        ((JSONObject) current).put("identityInode", before.inode);
        DeleteTaskManager.persist((BatchDeleteTask) taskMap);
    }

    /**
     * Gives up an I/O time slice through the permit, and a cancellation check runs before any
     * progress update.
     */
    public final void runArchive() throws ArchiveException {
        try {
            ((FileIoPermit) taskMap).yieldSlice(new GatewayCallbacks(this, 2));
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interruption
            // after it is turned into a CANCELLED ArchiveException.
            Thread.currentThread().interrupt();
            throw new ArchiveException("CANCELLED", "归档任务已取消", e);
        }
    }

    /**
     * Returns 1 when queued, 2 when no handler is bound to the type, and 3 when the queue rejected
     * the task.
     */
    public final int dispatch(MessageContext context) {
        final HandlerBinding binding;
        // The map is a plain HashMap, so reads take the same monitor that the synchronized
        // listByQueue holds.
        synchronized (this) {
            binding = (HandlerBinding) ((Map) taskMap).get(context.type);
        }
        if (binding == null) {
            return 2;
        }
        boolean ok = enqueue(binding.queue, "handler:" + context.type, new ExecutorTask(binding, context, 10));
        return ok ? 1 : 3;
    }

    public final boolean enqueue(HandlerQueue q, String type, Runnable r) {
        // A queue with no executor, for example in an instance built by the three-argument
        // constructor, is reported as a failed enqueue.
        ExecutorService exec = (ExecutorService) ((Map) executors).get(q);
        if (exec == null) {
            return false;
        }
        long ts = System.currentTimeMillis();
        // Types ending in logcatAck or logcatFlowControl skip both the debug and warning logs, and
        // the flag is also passed on to QueuedTask.
        boolean highFreq = type != null && (type.endsWith("logcatAck") || type.endsWith("logcatFlowControl"));
        if (!highFreq) {
            Logger.debug("HandlerCore enqueue type=" + type + " queue=" + q.label);
        }
        // Catching Throwable covers the RejectedExecutionException thrown by a full or shut-down
        // executor, so callers only see false.
        try {
            exec.execute(new QueuedTask(ts, highFreq, type, q, r));
            return true;
        } catch (Throwable t) {
            if (!highFreq) {
                Logger.warn("HandlerCore 队列投递失败 type=" + type + " queue=" + q.label + ": " + t.getMessage());
            }
            return false;
        }
    }

    /**
     * Because runArchive runs first, a cancelled task throws before any progress field changes.
     */
    public final void setOutput(String entry, long processed, long bytes) throws ArchiveException {
        runArchive();
        ((ArchiveTask) current).currentEntry = entry;
        ((ArchiveTask) current).entriesProcessed = processed;
        ((ArchiveTask) current).bytesProcessed = bytes;
        ArchiveTaskManager.touchTask((ArchiveTask) current);
        ((ArchiveTaskManager) executors).broadcastProgress((ArchiveTask) current, false);
    }

    public final void appendResult(JSONObject result) {
        // The results array is locked on its own monitor for concurrent appends. The counters
        // below are updated under the same monitor.
        synchronized (((ArchiveTask) current).results) {
            ((ArchiveTask) current).results.put(result);
        }
        // A missing or empty outputPath leaves the previously stored path in place.
        String outputPath = result.optString("outputPath", "");
        if (!outputPath.isEmpty()) {
            ((ArchiveTask) current).outputPath = outputPath;
        }
        // A missing status counts as failed; only published and cleanup_pending count as
        // published, so "skipped" would raise failedTopLevelCount.
        String resultStatus = result.optString("status", "failed");
        synchronized (((ArchiveTask) current).results) {
            if ("published".equals(resultStatus) || "cleanup_pending".equals(resultStatus)) {
                ((ArchiveTask) current).publishedTopLevelCount++;
            } else {
                ((ArchiveTask) current).failedTopLevelCount++;
            }
        }
        ((ArchiveTask) current).resultKind = "partial";
        // Unlike setOutput and setArchiveSize, each appended result is persisted and broadcast
        // with the flag set to true.
        ArchiveTaskManager.touchTask((ArchiveTask) current);
        ArchiveTaskManager.persistTask((ArchiveTask) current);
        ((ArchiveTaskManager) executors).broadcastProgress((ArchiveTask) current, true);
    }

    public final void setArchiveSize(long entriesTotal, long bytesTotal) throws ArchiveException {
        // The limits are 100000 entries and 100 × 1024³ bytes, and both checks use strict
        // greater-than, so exactly 100000 entries passes; the totals stay unchanged on throw.
        if (entriesTotal > 100000L || bytesTotal > 107374182400L) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "归档规模超过限制");
        }
        ((ArchiveTask) current).entriesTotal = entriesTotal;
        ((ArchiveTask) current).bytesTotal = bytesTotal;
        ArchiveTaskManager.touchTask((ArchiveTask) current);
        ((ArchiveTaskManager) executors).broadcastProgress((ArchiveTask) current, false);
    }

    /**
     * Returns a new list of the message types bound to q, sorted by name, or an empty list when
     * none match.
     */
    public final synchronized java.util.ArrayList<String> listByQueue(HandlerQueue q) {
        java.util.ArrayList<String> types = new java.util.ArrayList<>();
        for (Map.Entry<String, HandlerBinding> e : ((Map<String, HandlerBinding>) taskMap).entrySet()) {
            if (e.getValue().queue == q) {
                types.add(e.getKey());
            }
        }
        Collections.sort(types);
        return types;
    }

    /**
     * A null or empty label becomes "Queue", and any other label only has its first character
     * upper-cased.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "Queue";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Stores the arguments as given without creating a handler map or executors.
     */
    public HandlerCore(Object executors, Object current, Object taskMap) {
        this.executors = executors;
        this.current = current;
        this.taskMap = taskMap;
    }
}
