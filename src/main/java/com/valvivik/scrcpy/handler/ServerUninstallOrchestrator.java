/*
 * Runs a multi-step device-side uninstall of the cursor components as one background task per
 * request id, and reports progress as JSON snapshots. start admits a task through the active
 * reference and a ServerUninstallLock, then hands it to a single-thread executor. execute walks
 * fixed phases in order: restore the package installer, stop the gateway worker, run three
 * capability-clearing branches in parallel, check blockers, revoke write-secure-settings, then
 * uninstall and verify. Each phase becomes a JSON record on the TaskState and in the performance
 * log. On finish, the terminal snapshot goes into a bounded cache, so status reads the live task
 * first and the cache second.
 */
package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.ApkInstallVerificationRepair;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.PmInstallUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-side background orchestrator for the composite server uninstall flow.
 *
 * <p>A task is accepted by {@link #start(String)} and run on a dedicated task
 * executor, while callers poll {@link #status(String)}. Only one task may be
 * active at a time; finished results are kept in memory for later polls.</p>
 */
final class ServerUninstallOrchestrator {
    /**
     * Written into every response built by response().
     */
    static final int PROTOCOL_VERSION = 1;
    private static final String TAG = "ServerUninstall";
    /**
     * One shared budget for each group of awaited branches; also reported as the durationMs of a
     * timed-out branch.
     */
    private static final long BRANCH_TIMEOUT_MS = 35_000L;
    /**
     * Upper bound on cached terminal results; removeEldestEntry enforces it.
     */
    private static final int MAX_COMPLETED = 32;
    private static final ServerUninstallOrchestrator INSTANCE = new ServerUninstallOrchestrator();

    public static ServerUninstallOrchestrator getInstance() {
        return INSTANCE;
    }

    /**
     * A single worker thread, so at most one execute runs at a time, in submission order.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(
            ServerUninstallOrchestrator::newTaskThread);
    /**
     * Three threads, matching the three branches that execute submits at once; the later
     * write-secure-settings branch reuses this pool.
     */
    private final ExecutorService branches = Executors.newFixedThreadPool(3,
            ServerUninstallOrchestrator::newBranchThread);
    /**
     * Holds the running task or null; compareAndSet on it is what admits a new task.
     */
    private final AtomicReference<TaskState> active = new AtomicReference<>();
    /**
     * Insertion-ordered and not thread-safe, so every access synchronizes on the map itself; the
     * 33rd put evicts the oldest entry.
     */
    private final Map<String, JSONObject> completed = new LinkedHashMap<String, JSONObject>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
            return size() > MAX_COMPLETED;
        }
    };

    public ServerUninstallOrchestrator() {
    }

    /**
     * Idempotent per request id: a cached result wins, then the live snapshot of the same id, and
     * any other id gets BUSY naming the running request.
     */
    public JSONObject start(String requestId) {
        JSONObject done = completed(requestId);
        if (done != null) {
            return done;
        }
        TaskState current = active.get();
        if (current != null) {
            return current.requestId.equals(requestId) ? current.snapshot() : busy(current.requestId);
        }
        TaskState task = new TaskState(requestId);
        // Closes the race between get and set above; if the winner already finished in between,
        // BUSY carries an empty id.
        if (!active.compareAndSet(null, task)) {
            current = active.get();
            return busy(current == null ? "" : current.requestId);
        }
        // Second admission guard; on failure the slot is released only if it still holds this
        // task, so a newer task is never cleared.
        ServerUninstallLock lock = ServerUninstallLock.tryAcquire(requestId);
        if (!lock.isOwned()) {
            active.compareAndSet(task, null);
            return busy(lock.activeRequestId());
        }
        // Stored before scheduling so the finally block in execute can close it.
        task.lock = lock;
        taskExecutor.execute(() -> execute(task));
        return task.snapshot();
    }

    /**
     * The live task is checked before the cache; an unknown id yields NOT_FOUND with an empty
     * phases array.
     */
    public JSONObject status(String requestId) {
        TaskState current = active.get();
        if (current != null && current.requestId.equals(requestId)) {
            return current.snapshot();
        }
        JSONObject done = completed(requestId);
        return done == null ? response(requestId, "NOT_FOUND", false) : done;
    }

    /**
     * Every exit, including the early returns and any throwable, goes through the finally block,
     * which publishes the terminal state.
     */
    private void execute(TaskState task) {
        CursorCapabilityController caps = CursorCapabilityController.getInstance();
        CursorUninstallController controller = new CursorUninstallController();
        ServerUninstallPerformanceLog perf = ServerUninstallPerformanceLog.begin(task.requestId);
        try {
            task.status = "RUNNING";
            long recoveryStartedAt = System.currentTimeMillis();
            // Whether a marker was present decides between RESTORED/FAILED and NOT_REQUIRED for
            // the phase status.
            ApkInstallVerificationRepair.RecoveryResult recovery = PmInstallUtils.recoverPendingPackageInstaller(
                    (reason, status, errorCode) -> logPackageInstallerRecovery(perf, reason, status, errorCode));
            boolean recoveryOk = recovery.success;
            add(task, perf, phase("restore_package_installer", recoveryOk,
                    recovery.markerPresent
                            ? (recoveryOk ? "RESTORED" : "FAILED")
                            : "NOT_REQUIRED",
                    recovery.errorCode, recovery.message,
                    System.currentTimeMillis() - recoveryStartedAt));
            // Nothing else is touched when the installer cannot be restored; the task ends BLOCKED
            // with no finalizer.
            if (!recovery.success) {
                task.allowFinalizer = false;
                task.status = "BLOCKED";
                task.errorCode = "PACKAGE_INSTALLER_RESTORE_FAILED";
                task.errorMessage = recovery.message;
                return;
            }

            long workerStartedAt = System.currentTimeMillis();
            // A stop timeout is recorded as a failed phase but does not halt the flow.
            boolean workerStopped = GatewayWorkerSupervisor.getInstance().stopForUninstall();
            add(task, perf, phase("stop_gateway_worker", workerStopped,
                    workerStopped ? "STOPPED" : "TIMEOUT", "",
                    workerStopped ? "Gateway Worker 已停止" : "Gateway Worker 停止超时，继续卸载",
                    System.currentTimeMillis() - workerStartedAt));

            add(task, perf, phase("prepare_cursor_control",
                    controller.prepareCursorControl()));
            // Recorded as an ok, zero-duration phase only; no work happens here.
            add(task, perf, phase("prepare_device_owner_compat", true,
                    "DELEGATED", "", "由 Device Owner 控制器按需安装", 0L));

            // The three branches run concurrently and share one deadline, so the total wait is
            // bounded by about 35 s, not three times that.
            Future<List<JSONObject>> accessibility = branches.submit(oneCapability("clear_cursor_accessibility",
                    "accessibility", caps));
            Future<List<JSONObject>> ime = branches.submit(oneCapability("restore_ime",
                    "inputMethod", caps));
            Future<List<JSONObject>> owner = branches.submit(ownerAdminBranch(caps, controller));
            // Computed after submission, so branch start-up time counts against the budget.
            long deadline = System.currentTimeMillis() + BRANCH_TIMEOUT_MS;
            perf.event("parallel_branches", "START", "accessibility,inputMethod,deviceOwner");
            append(task, perf, await(accessibility, "clear_cursor_accessibility", deadline));
            // Kept separately because the blocker check below looks for NO_AVAILABLE_IME in it.
            List<JSONObject> imeResults = await(ime, "restore_ime", deadline);
            append(task, perf, imeResults);
            append(task, perf, await(owner, "clear_cursor_device_owner", deadline));
            perf.event("parallel_branches", "END", "core_branches_finished");

            // The fallback of true treats an unreadable state as still enabled, which blocks the
            // uninstall.
            boolean accessibilityEnabled = safeEnabled(caps, "accessibility", true);
            boolean cursorImeSelected = safeEnabled(caps, "inputMethod", true);
            // A selected cursor IME does not block when the restore branch reported no original
            // IME to return to.
            boolean cursorImePresent = cursorImeSelected && !containsStatus(imeResults, "NO_AVAILABLE_IME");
            boolean ownerEnabled = safeEnabled(caps, "deviceOwner", true);
            boolean cursorAdminActive = controller.isCursorActiveAdmin();
            // Any remaining hold stops the flow before uninstall; blocker() reduces the four flags
            // to one code.
            if (accessibilityEnabled || cursorImePresent || ownerEnabled || cursorAdminActive) {
                task.allowFinalizer = false;
                task.status = "BLOCKED";
                task.errorCode = blocker(accessibilityEnabled, cursorImePresent,
                        ownerEnabled, cursorAdminActive);
                task.errorMessage = "Cursor 权限或系统引用仍存在，保留电视控制服务等待 ADB 兜底";
                // The compat package is still cleaned up on this blocked path.
                add(task, perf, phase("cleanup_device_owner_compat",
                        controller.cleanupCompatPackage()));
                return;
            }

            // Runs only once the blockers are cleared; its failure does not block, it only
            // downgrades SUCCESS to PARTIAL.
            Future<List<JSONObject>> wss = branches.submit(oneCapability("revoke_cursor_write_secure_settings",
                    "writeSecureSettings", caps));
            List<JSONObject> wssResult = await(wss, "revoke_cursor_write_secure_settings",
                    System.currentTimeMillis() + BRANCH_TIMEOUT_MS);
            append(task, perf, wssResult);
            // An empty list or a first phase without ok=true counts as unconfirmed.
            boolean wssRevocationUnconfirmed = wssResult.isEmpty()
                    || !wssResult.get(0).optBoolean("ok", false);
            perf.event("wss_dependency", "REVOKED", "core_blockers_cleared");

            add(task, perf, phase("uninstall_cursor", controller.uninstallCursor()));
            // Removal is judged by querying the install state, not by the uninstall result.
            boolean cursorRemoved = !controller.isCursorInstalled();
            add(task, perf, phase("cleanup_device_owner_compat",
                    controller.cleanupCompatPackage()));
            // Here the fallback is false, so an unreadable owner state does not fail verification.
            boolean cleanupVerified = cursorRemoved
                    && !controller.isCursorActiveAdmin()
                    && !safeEnabled(caps, "deviceOwner", false);
            add(task, perf, phase("verify_uninstall", cleanupVerified,
                    cleanupVerified ? "CURSOR_CLEAN" : "VERIFY_FAILED", "",
                    cleanupVerified ? "Cursor 包、Owner 与 Admin 已清理" : "Cursor 局部验证失败",
                    0L));
            task.allowFinalizer = cleanupVerified;
            // Verified with a confirmed revoke gives SUCCESS, verified without one gives PARTIAL,
            // and unverified gives BLOCKED.
            task.status = cleanupVerified ? (wssRevocationUnconfirmed ? "PARTIAL" : "SUCCESS") : "BLOCKED";
            if (!cleanupVerified) {
                task.errorCode = "CURSOR_VERIFY_FAILED";
                task.errorMessage = "Cursor 卸载后局部验证失败";
            }
        } catch (Throwable t) {
            Logger.error(TAG + " 后台编排异常 requestId=" + task.requestId, t);
            task.status = "FAILED";
            task.allowFinalizer = false;
            task.errorCode = "INTERNAL_ERROR";
            task.errorMessage = safe(t.getMessage());
        } finally {
            task.finishedAt = System.currentTimeMillis();
            perf.finish(task.status, task.allowFinalizer, task.errorCode);
            if (task.lock != null) {
                task.lock.close();
            }
            // Set only after status and allowFinalizer are final, since snapshot exposes the real
            // status and the finalizer flag only once this is true.
            task.terminalPublished = true;
            JSONObject snapshot = task.snapshot();
            // Cached before the active slot is cleared, so a concurrent status call finds the task
            // in one place or the other and never gets NOT_FOUND in between.
            synchronized (completed) {
                completed.put(task.requestId, snapshot);
            }
            // Clears the slot only if it still holds this task; the loop exits once the CAS
            // succeeds or the slot holds something else.
            while (!active.compareAndSet(task, null) && active.get() == task) {
            }
            Logger.info(TAG + " 后台编排结束 requestId=" + task.requestId
                    + " status=" + task.status + " allowFinalizer=" + task.allowFinalizer);
        }
    }

    /**
     * Each future waits at least 1 ms, so a passed deadline still polls once instead of passing
     * zero or a negative wait; a timeout cancels with interrupt and reports the full budget as its
     * duration, and any other throwable becomes a FAILED phase with its message.
     */
    private List<JSONObject> await(Future<List<JSONObject>> future, String phase, long deadline) {
        try {
            long remaining = Math.max(1L, deadline - System.currentTimeMillis());
            return future.get(remaining, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            List<JSONObject> timeout = new ArrayList<>();
            timeout.add(phase(phase, false, "TIMEOUT", "BRANCH_TIMEOUT", "设备端卸载分支超时",
                    BRANCH_TIMEOUT_MS));
            return timeout;
        } catch (Throwable t) {
            List<JSONObject> failed = new ArrayList<>();
            failed.add(phase(phase, false, "FAILED", "BRANCH_FAILED", t.getMessage(), 0L));
            return failed;
        }
    }

    /**
     * Wraps one capability disable as a Callable returning a one-element list, so all branches
     * share the list type that await expects.
     */
    private Callable<List<JSONObject>> oneCapability(String phase, String key,
                                                     CursorCapabilityController caps) {
        return () -> oneCapabilityBranch(phase, key, caps);
    }

    private List<JSONObject> oneCapabilityBranch(String phase, String key,
                                                 CursorCapabilityController caps) {
        List<JSONObject> result = new ArrayList<>();
        result.add(runCapability(phase, key, caps));
        return result;
    }

    private Callable<List<JSONObject>> ownerAdminBranch(
            CursorCapabilityController caps, CursorUninstallController controller) {
        return () -> ownerAdminBranchList(caps, controller);
    }

    /**
     * The owner is cleared first; admin removal is tried only when the owner reads as disabled,
     * and an unreadable owner state (fallback true) skips it.
     */
    private List<JSONObject> ownerAdminBranchList(
            CursorCapabilityController caps, CursorUninstallController controller) {
        List<JSONObject> result = new ArrayList<>();
        result.add(runClearDeviceOwnerIfPresent(caps));
        if (safeEnabled(caps, "deviceOwner", true)) {
            result.add(phase("clear_cursor_device_admin", false, "SKIPPED",
                    "OWNER_STILL_ACTIVE", "Device Owner 仍存在", 0L));
        } else {
            result.add(phase("clear_cursor_device_admin", controller.clearActiveAdmin()));
        }
        return result;
    }

    /**
     * Requests the capability off; ok is true exactly when actualEnabled comes back false. No
     * exception escapes; each one becomes a phase record.
     */
    private JSONObject runCapability(String phase, String key, CursorCapabilityController caps) {
        long startedAt = System.currentTimeMillis();
        try {
            CursorCapabilityController.CapabilityResult r = caps.setCapability(key, false);
            return phase(phase, !r.actualEnabled, r.status, "",
                    "actualEnabled=" + r.actualEnabled + ";path=" + r.controlPath,
                    System.currentTimeMillis() - startedAt);
        } catch (CursorCapabilityController.CapabilityException e) {
            if ("restore_ime".equals(phase)
                    && "ORIGINAL_IME_UNAVAILABLE".equals(e.errorCode)) {
                // No original IME to restore: reported as ok with a distinct status.
                return phase(phase, true, "NO_AVAILABLE_IME", e.errorCode, e.getMessage(),
                        System.currentTimeMillis() - startedAt);
            }
            return phase(phase, false, "FAILED", e.errorCode, e.getMessage(),
                    System.currentTimeMillis() - startedAt);
        } catch (Throwable t) {
            return phase(phase, false, "FAILED", "UNEXPECTED_ERROR", t.getMessage(),
                    System.currentTimeMillis() - startedAt);
        }
    }

    /**
     * Same pattern as runCapability, applied to the device owner.
     */
    private JSONObject runClearDeviceOwnerIfPresent(CursorCapabilityController caps) {
        long startedAt = System.currentTimeMillis();
        try {
            CursorCapabilityController.CapabilityResult r = caps.clearDeviceOwnerIfPresent();
            return phase("clear_cursor_device_owner", !r.actualEnabled, r.status, "",
                    "actualEnabled=" + r.actualEnabled + ";path=" + r.controlPath,
                    System.currentTimeMillis() - startedAt);
        } catch (CursorCapabilityController.CapabilityException e) {
            return phase("clear_cursor_device_owner", false, "FAILED", e.errorCode,
                    e.getMessage(), System.currentTimeMillis() - startedAt);
        } catch (Throwable t) {
            return phase("clear_cursor_device_owner", false, "FAILED", "UNEXPECTED_ERROR",
                    t.getMessage(), System.currentTimeMillis() - startedAt);
        }
    }

    /**
     * A phase with no status field is compared as an empty string.
     */
    private static boolean containsStatus(List<JSONObject> phases, String status) {
        for (JSONObject phase : phases) {
            if (status.equals(phase.optString("status", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swallows any throwable, so each caller picks whether uncertainty should block or pass.
     */
    private static boolean safeEnabled(CursorCapabilityController caps, String key, boolean fallback) {
        try {
            return caps.isCapabilityEnabled(key);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Priority is owner, then admin, then IME, then accessibility; with ime and accessibility both
     * true the result is BLOCKED_DEFAULT_INPUT_METHOD. execute calls this only when at least one
     * flag is true.
     */
    private static String blocker(boolean accessibility, boolean ime,
                                  boolean owner, boolean admin) {
        if (owner) {
            return "BLOCKED_DEVICE_OWNER";
        }
        if (admin) {
            return "BLOCKED_ACTIVE_ADMIN";
        }
        if (ime) {
            return "BLOCKED_DEFAULT_INPUT_METHOD";
        }
        if (accessibility) {
            return "BLOCKED_ACCESSIBILITY";
        }
        return "BLOCKED_UNKNOWN";
    }

    /**
     * Records the phase on the task and in the performance log under its name, or under unknown if
     * the name is absent.
     */
    private static void add(TaskState task, ServerUninstallPerformanceLog perf, JSONObject phase) {
        task.add(phase);
        perf.phase(phase.optString("phase", "unknown"), phase);
    }

    private static void append(TaskState task, ServerUninstallPerformanceLog perf,
                               List<JSONObject> phases) {
        for (JSONObject phase : phases) {
            add(task, perf, phase);
        }
    }

    /**
     * The reason argument is dropped; only status and errorCode reach the event.
     */
    private static void logPackageInstallerRecovery(
            ServerUninstallPerformanceLog performance, String reason, String status, String errorCode) {
        performance.event("package_installer_recovery", status, errorCode);
    }

    /**
     * The top-level requestId is empty; the id that holds the slot goes in activeRequestId.
     */
    private static JSONObject busy(String activeRequestId) {
        JSONObject response = response("", "BUSY", false);
        put(response, "activeRequestId", activeRequestId);
        return response;
    }

    /**
     * Returns a JSON round-trip copy, so callers cannot mutate the cached entry.
     */
    private JSONObject completed(String requestId) {
        synchronized (completed) {
            return copy(completed.get(requestId));
        }
    }

    /**
     * Base shape shared by every reply, with an empty phases array.
     */
    private static JSONObject response(String requestId, String status, boolean allowFinalizer) {
        JSONObject object = new JSONObject();
        put(object, "requestId", requestId);
        put(object, "protocolVersion", PROTOCOL_VERSION);
        put(object, "status", status);
        put(object, "allowFinalizer", allowFinalizer);
        put(object, "phases", new JSONArray());
        return object;
    }

    private static JSONObject phase(String phase, CursorUninstallController.OperationResult result) {
        return phase(phase, result.success, result.status, result.errorCode,
                result.detail, result.durationMs);
    }

    /**
     * skipped derives from the status: NOT_REQUIRED, ALREADY_ prefixes and SKIPPED give true,
     * NO_AVAILABLE_IME gives false. Text fields pass through safe, and a negative duration is
     * clamped to 0.
     */
    private static JSONObject phase(String phase, boolean ok, String status, String errorCode,
                                    String detail, long durationMs) {
        JSONObject object = new JSONObject();
        put(object, "phase", phase);
        put(object, "status", status);
        put(object, "ok", ok);
        put(object, "skipped", status.startsWith("NOT_")
                || status.startsWith("ALREADY_") || "SKIPPED".equals(status));
        put(object, "errorCode", safe(errorCode));
        put(object, "detail", safe(detail));
        put(object, "durationMs", Math.max(0L, durationMs));
        return object;
    }

    /**
     * JSON errors are swallowed so building a reply never throws; a failed put just leaves the key
     * absent.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Null becomes empty, CR and LF become spaces, the result is trimmed and cut to 400 chars, so
     * a 500-char message keeps its first 400.
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\r', ' ').replace('\n', ' ').trim();
        return normalized.length() > 400 ? normalized.substring(0, 400) : normalized;
    }

    /**
     * If the round trip fails, the source itself is returned, so the result is not guaranteed to
     * be independent.
     */
    private static JSONObject copy(JSONObject source) {
        if (source == null) {
            return null;
        }
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return source;
        }
    }

    private static Thread newTaskThread(Runnable r) {
        return GatewayUtils.newDaemonThread(r, "ServerUninstall-Task", true);
    }

    private static Thread newBranchThread(Runnable r) {
        return GatewayUtils.newDaemonThread(r, "ServerUninstall-Branch", true);
    }

    /**
     * The scalar fields are volatile because the task thread writes them while status callers read
     * them; the phases list is guarded by this instance's monitor through add and snapshot.
     */
    public static final class TaskState {
        final String requestId;
        final long startedAt = System.currentTimeMillis();
        final List<JSONObject> phases = new ArrayList<>();
        volatile String status = "ACCEPTED";
        volatile boolean allowFinalizer;
        volatile String errorCode = "";
        volatile String errorMessage = "";
        volatile ServerUninstallLock lock;
        volatile long finishedAt;
        volatile boolean terminalPublished;

        public TaskState(String requestId) {
            this.requestId = requestId;
        }

        public synchronized void add(JSONObject phase) {
            phases.add(copy(phase));
        }

        /**
         * Before terminalPublished, any status other than ACCEPTED shows as RUNNING, so a BLOCKED
         * set mid-run stays RUNNING until finally, and allowFinalizer reads false.
         */
        public synchronized JSONObject snapshot() {
            String displayStatus = terminalPublished
                    ? status
                    : ("ACCEPTED".equals(status) ? "ACCEPTED" : "RUNNING");
            JSONObject object = response(requestId, displayStatus,
                    terminalPublished && allowFinalizer);
            JSONArray phaseArray = new JSONArray();
            for (JSONObject phase : phases) {
                phaseArray.put(copy(phase));
            }
            put(object, "phases", phaseArray);
            put(object, "errorCode", errorCode);
            put(object, "errorMessage", errorMessage);
            put(object, "startedAt", startedAt);
            // A finishedAt of 0 means still running, so the duration is measured up to now.
            long finish = finishedAt > 0L ? finishedAt : System.currentTimeMillis();
            put(object, "durationMs", Math.max(0L, finish - startedAt));
            return object;
        }
    }
}
