/*
 * Turns a fatal binder failure into a one-time restart. requestSelfRestart finds a readable start
 * script and launches a detached shell that waits for this pid to end and then runs the script. It
 * then records the outcome in a properties state file and schedules exit status 1 after a short
 * delay. Process launch, exit scheduling and time are injected through three small interfaces, and
 * the pid through the constructor. Holder's default instance wires them to ProcessBuilder, a
 * delayed System.exit thread, the system clock and the Android pid. The request gate lets only the
 * first call on an instance do any of this.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Restarts the process through the start script after a fatal system binder death, then exits.
 */
public final class SelfRestartHelper {

    /**
     * System.exit runs this many milliseconds after the schedule call, on a separate thread.
     */
    private static final long EXIT_DELAY_MS = 250L;

    private final ProcessLauncher processLauncher;
    private final ExitScheduler exitScheduler;
    private final Clock clock;
    private final int currentPid;
    private final RestartRequestGate restartRequestGate = new RestartRequestGate();

    public interface ProcessLauncher {
        void launch(String[] command) throws IOException;
    }

    public interface Clock {
        long currentTimeMillis();
    }

    public interface ExitScheduler {
        void scheduleExit(int exitCode, long delayMs);
    }

    /**
     * Flips once from false to true; tryRequest returns true only for the caller that made the
     * flip, even when several threads race.
     */
    public static final class RestartRequestGate {
        private final AtomicBoolean requested = new AtomicBoolean(false);

        public boolean isRequested() {
            return requested.get();
        }

        public boolean tryRequest() {
            return requested.compareAndSet(false, true);
        }
    }

    /**
     * INSTANCE is built when Holder is first initialized, which is the first getInstance call; JVM
     * class initialization makes concurrent first callers share that one instance.
     */
    public static final class Holder {
        private static final SelfRestartHelper INSTANCE = createDefault();

        private Holder() {
        }
    }

    public SelfRestartHelper(ProcessLauncher processLauncher, ExitScheduler exitScheduler, Clock clock, int currentPid) {
        this.processLauncher = processLauncher;
        this.exitScheduler = exitScheduler;
        this.clock = clock;
        this.currentPid = currentPid;
    }

    public static SelfRestartHelper getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isRestartRequested() {
        return restartRequestGate.isRequested();
    }

    /**
     * A repeat call returns false before the try block, so it neither launches a child nor
     * schedules another exit. The first call always reaches scheduleProcessExit in finally, even
     * if resolving the script, logging or writing state throws, and returns true unless such an
     * exception escapes. submitStatus ends as start_script_missing, script_submitted or
     * process_start_failed.
     */
    public boolean requestSelfRestart(String reason, Throwable cause) {
        if (!restartRequestGate.tryRequest()) {
            GatewayUtils.logWarn(new StringBuilder("[SelfRestart] restart_already_requested reason="), sanitizeReason(reason));
            return false;
        }
        String safeReason = sanitizeReason(reason);
        String causeName = cause == null ? "" : cause.getClass().getName();
        File script = null;
        try {
            script = resolveStartScript(RuntimePaths.get());
            Logger.error("[SelfRestart] binder dead, requesting restart reason=" + safeReason
                    + " pid=" + currentPid + " exception=" + causeName, cause);
            String submitStatus;
            if (script == null) {
                submitStatus = "start_script_missing";
                Logger.error("[SelfRestart] start_script_missing; exiting for external recovery");
            } else {
                try {
                    processLauncher.launch(buildRestartCommand(currentPid, script.getAbsolutePath()));
                    submitStatus = "script_submitted";
                    Logger.error("[SelfRestart] restart child submitted oldPid=" + currentPid
                            + " path=" + script.getAbsolutePath());
                } catch (IOException | RuntimeException e) {
                    submitStatus = "process_start_failed";
                    Logger.error("[SelfRestart] process_start_failed path=" + script.getAbsolutePath()
                            + " error=" + e.getMessage(), e);
                }
            }
            writeStateFile(RuntimePaths.get().getBinderSelfRestartStateFile(), safeReason, causeName, script, submitStatus);
            return true;
        } finally {
            scheduleProcessExit();
        }
    }

    /**
     * Writes a pid-suffixed temp file, flushes and syncs it to disk, then renames it onto the
     * target instead of writing the target in place. A failed parent creation, write or rename is
     * logged rather than thrown, and any temp file is deleted.
     */
    private void writeStateFile(String statePath, String safeReason, String causeName,
                                File script, String submitStatus) {
        File target = new File(statePath);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Logger.warn("[SelfRestart] state_parent_create_failed path=" + parent.getAbsolutePath());
            return;
        }

        Properties state = new Properties();
        state.setProperty("requested_at", Long.toString(clock.currentTimeMillis()));
        state.setProperty("old_pid", Integer.toString(currentPid));
        state.setProperty("reason", safeReason);
        state.setProperty("exception_class", causeName);
        state.setProperty("start_script", script == null ? "" : script.getAbsolutePath());
        state.setProperty("submit_status", submitStatus);

        File temp = new File(statePath + ".tmp." + currentPid);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            state.store(out, "valvivik system binder self restart");
            out.flush();
            out.getFD().sync();
        } catch (IOException e) {
            Logger.warn(GatewayUtils.newBuilder("[SelfRestart] state_write_failed path=", statePath, " error=")
                    .append(e.getMessage()).toString(), e);
            deleteQuietly(temp);
            return;
        }
        if (!temp.renameTo(target)) {
            Logger.warn("[SelfRestart] state_rename_failed temp=" + temp.getAbsolutePath() + " target=" + statePath);
            deleteQuietly(temp);
        }
    }

    /**
     * If the scheduler itself throws, the process exits at once with status 1 instead of staying
     * up after a restart was requested.
     */
    private void scheduleProcessExit() {
        try {
            exitScheduler.scheduleExit(1, EXIT_DELAY_MS);
        } catch (Throwable exitError) {
            System.err.println("[SelfRestart] exit_schedule_failed: " + exitError.getMessage());
            System.exit(1);
        }
    }

    /**
     * For pid 1234 and /x/start.sh the result is sh -c, the script, then valvivik-binder-restart,
     * 1234, /x/start.sh. The child ignores SIGHUP and drops its stdio so it can outlive this
     * process. It polls once a second with kill -0 until pid 1234 is gone, then replaces itself
     * with sh running the start script.
     */
    public static String[] buildRestartCommand(int oldPid, String startScriptPath) {
        String waitScript = "" +
                "trap '' HUP\n" +
                "exec </dev/null >/dev/null 2>&1\n" +
                "OLD_PID=$1\n" +
                "START_SCRIPT=$2\n" +
                "while kill -0 \"$OLD_PID\" 2>/dev/null; do sleep 1; done\n" +
                "exec sh \"$START_SCRIPT\"\n";
        // "valvivik-binder-restart" becomes $0, so the pid and script path arrive as $1 and $2 and
        // need no shell quoting.
        return new String[]{"sh", "-c", waitScript, "valvivik-binder-restart", Integer.toString(oldPid), startScriptPath};
    }

    public static void launchProcess(String[] command) throws IOException {
        startProcess(command);
    }

    public static void scheduleExitAfterDelay(int status, long delayMs) {
        startExitThread(status, delayMs);
    }

    /**
     * Tries the path from the resolved RuntimePaths first, then fixed locations matching each
     * probe candidate. LinkedHashSet keeps that order and drops a duplicate when the resolved path
     * equals a fixed one. Returns the first regular, readable file, or null when none qualifies.
     */
    public static File resolveStartScript(RuntimePaths paths) {
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(paths.getStartScript());
        candidates.add("/data/local/tmp/valvivik/start-valvivik-scrcpy.sh");
        candidates.add("/sdcard/Download/valvivik/runtime/valvivik/start-valvivik-scrcpy.sh");
        candidates.add("/sdcard/valvivik/runtime/valvivik/start-valvivik-scrcpy.sh");
        for (String candidate : candidates) {
            File script = new File(candidate);
            if (script.isFile() && script.canRead()) {
                return script;
            }
        }
        return null;
    }

    private static SelfRestartHelper createDefault() {
        return new SelfRestartHelper(
                SelfRestartHelper::launchProcess,
                SelfRestartHelper::scheduleExitAfterDelay,
                System::currentTimeMillis,
                android.os.Process.myPid());
    }

    private static void startProcess(String[] command) throws IOException {
        new ProcessBuilder(command).start();
    }

    private static void startExitThread(final int status, final long delayMs) {
        Thread exitThread = new Thread(() -> exitAfter(delayMs, status), "binder-self-restart-exit");
        // Daemon, so this waiting thread alone does not keep the JVM running.
        exitThread.setDaemon(true);
        exitThread.start();
    }

    /**
     * An interrupt cuts the sleep short, but the exit still happens; the interrupt flag is
     * restored first.
     */
    private static void exitAfter(long delayMs, int status) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        System.exit(status);
    }

    private static void deleteQuietly(File file) {
        if (file.exists() && !file.delete()) {
            Logger.debug("[SelfRestart] temp_file_delete_failed path=" + file.getAbsolutePath());
        }
    }

    /**
     * Null or blank becomes unknown. CR and LF become underscores so the reason stays on one log
     * line and in one property value, and the result is cut to 120 chars. Example: "  dead\nbinder
     * " becomes dead_binder.
     */
    private static String sanitizeReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "unknown";
        }
        String sanitized = reason.replace('\n', '_').replace('\r', '_').trim();
        return sanitized.length() > 120 ? sanitized.substring(0, 120) : sanitized;
    }
}
