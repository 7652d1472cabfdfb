/*
 * Stops child processes and waits on them by polling exitValue rather than timed Process methods.
 * destroyProcess sends destroy and polls until exit or timeout, then on API 26 and above calls
 * ProcessTerminator and polls another 400 ms, logging which mode ended the process. waitFor is the
 * interruptible counterpart for a plain timed wait.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import android.os.Build;
import android.os.SystemClock;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.handler.ProcessTerminator;

import java.util.concurrent.TimeUnit;

/**
 * 进程 API 兼容封装，按运行时 API 版本选择销毁与等待方式。
 */
public final class ProcessCompat {

    private static final String TAG = "ProcessCompat";
    /**
     * Default wait after destroy, and also the fixed wait after the fallback termination whatever
     * timeout the caller gave.
     */
    private static final long DEFAULT_WAIT_MS = 400L;
    /**
     * Sleep between liveness checks; bounds how late an exit is noticed.
     */
    private static final long POLL_INTERVAL_MS = 50L;

    private ProcessCompat() {
    }

    public static boolean destroyProcess(Process process, String tag, String reason) {
        return destroyProcess(process, tag, reason, DEFAULT_WAIT_MS);
    }

    /**
     * Returns true for a null process or one that exits within timeoutMs after destroy, or within
     * 400 ms after the fallback; false means it still looked alive. Exceptions from either call
     * are logged, not thrown, and a blank reason logs as unspecified.
     */
    public static boolean destroyProcess(Process process, String tag, String reason, long timeoutMs) {
        if (process == null) {
            return true;
        }
        String logTag = normalizeTag(tag);
        String safeReason = reason == null || reason.trim().isEmpty() ? "unspecified" : reason.trim();
        try {
            process.destroy();
        } catch (Throwable e) {
            Logger.warn(logTag + " destroy() 失败 reason=" + safeReason, e);
        }
        if (waitForExitUninterruptibly(process, timeoutMs)) {
            ProfileHelpers.appendAndLog(new StringBuilder().append(logTag).append(" PROCESS_COMPAT_DESTROY reason=").append(safeReason), ", mode=destroy");
            return true;
        }

        // Below API 26 no further termination is tried, so the method falls through to returning
        // false.
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.O) {
            Logger.warn(logTag + " PROCESS_DESTROY_FALLBACK reason=" + safeReason + ", api=" + api);
            try {
                ProcessTerminator.destroyProcess(process);
            } catch (Throwable e) {
                Logger.warn(logTag + " destroyForcibly() 失败 reason=" + safeReason, e);
            }
            if (waitForExitUninterruptibly(process, DEFAULT_WAIT_MS)) {
                ProfileHelpers.appendAndLog(new StringBuilder().append(logTag).append(" PROCESS_COMPAT_DESTROY reason=").append(safeReason), ", mode=destroyForcibly");
                return true;
            }
        } else {
            GatewayUtils.logWarn(new StringBuilder().append(logTag).append(" INCOMPATIBLE_API_GUARDED reason=").append(safeReason).append(", api=").append(api), ", skip=destroyForcibly");
        }
        Logger.warn(logTag + " SERVICE_STILL_ALIVE child process not exited reason=" + safeReason);
        return false;
    }

    private static String normalizeTag(String tag) {
        return tag == null || tag.trim().isEmpty() ? TAG : tag.trim();
    }

    /**
     * Polls every 50 ms until the deadline; an interrupt during sleep is recorded and waiting
     * continues, then the flag is restored before returning so callers still see it. A negative
     * timeout is clamped to zero, leaving one check in the loop plus the final one.
     */
    private static boolean waitForExitUninterruptibly(Process process, long timeoutMs) {
        long deadline = SystemClock.uptimeMillis() + Math.max(0L, timeoutMs);
        boolean interrupted = false;
        while (SystemClock.uptimeMillis() <= deadline) {
            if (!isProcessAlive(process)) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return true;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !isProcessAlive(process);
    }

    public static boolean waitFor(Process process, long timeout, TimeUnit unit) throws InterruptedException {
        if (process == null) {
            return true;
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        // Negative timeouts clamp to zero, so a live process returns false at once; a 120 ms
        // timeout sleeps 50, 50, then 20 ms before the last check. Unlike the destroy path, an
        // interrupt here propagates.
        long timeoutMs = Math.max(0L, unit.toMillis(Math.max(0L, timeout)));
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        while (isProcessAlive(process)) {
            long remaining = deadline - SystemClock.uptimeMillis();
            if (remaining <= 0L) {
                return false;
            }
            Thread.sleep(Math.max(1L, Math.min(POLL_INTERVAL_MS, remaining)));
        }
        return true;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, which is the only
     * liveness signal used; null counts as not alive.
     */
    private static boolean isProcessAlive(Process process) {
        if (process == null) {
            return false;
        }
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
