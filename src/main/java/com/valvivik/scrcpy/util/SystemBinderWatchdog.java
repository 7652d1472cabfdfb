/*
 * Watches for system binder death by running a probe on a single-thread scheduler, 30 s after
 * start and then 120 s after each run ends. When a probe failure is classified as binder death,
 * one confirmation probe is scheduled 3 s later. If that probe also fails as binder death while
 * the watchdog is still started, the restart requester is called. The shared confirmationPending
 * flag suspends periodic probes while a confirmation is queued or running, and it allows only one
 * confirmation at a time. The started flag gates start and stop, and it is checked again before
 * any restart request.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 系统 binder 死亡监听器。
 *
 * <p>周期探活 system_server 接口，判定 binder 死亡后等待 3s 二次确认；
 * 二次确认仍死亡时通过 SelfRestartHelper 请求自重启。
 */
public final class SystemBinderWatchdog {
    /**
     * Delay before the first periodic probe, in seconds.
     */
    static final long INITIAL_DELAY_SECONDS = 30L;
    /**
     * Gap between the end of one probe and the start of the next, because the probe is scheduled
     * with a fixed delay rather than a fixed rate.
     */
    static final long PROBE_DELAY_SECONDS = 120L;
    /**
     * Wait before the confirming probe. It gives a transient binder failure time to clear before a
     * restart is requested.
     */
    static final long CONFIRM_DELAY_SECONDS = 3L;
    /**
     * Longest time a scheduler thread waits for the main looper to run the probe before the probe
     * is treated as failed.
     */
    private static final long MAIN_THREAD_TIMEOUT_SECONDS = 10L;

    private final ScheduledExecutorService scheduler;
    private final Probe probe;
    private final RestartRequester restartRequester;
    private final EventSink eventSink;
    /**
     * Set only by the first start and cleared only by the first stop after it. Probe and
     * confirmation paths read it to decide whether to act at all.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True from the moment a suspected death is seen until the confirmation finishes or scheduling
     * fails. While it is set, periodic runs return early.
     */
    private final AtomicBoolean confirmationPending = new AtomicBoolean(false);
    /**
     * Volatile because stop reads these futures from a different thread than the one that assigned
     * them.
     */
    private volatile ScheduledFuture<?> periodicFuture;
    private volatile ScheduledFuture<?> confirmationFuture;

    /**
     * Takes every collaborator as a parameter, and createDefault wires in the real ones. No work
     * starts until start is called.
     */
    public SystemBinderWatchdog(ScheduledExecutorService scheduler, Probe probe,
                                RestartRequester restartRequester, EventSink eventSink) {
        this.scheduler = scheduler;
        this.probe = probe;
        this.restartRequester = restartRequester;
        this.eventSink = eventSink;
    }

    /**
     * Wires a single named daemon thread for scheduling, a probe that queries the package manager
     * on the main looper, self-restart through SelfRestartHelper, and event output through Logger.
     */
    public static SystemBinderWatchdog createDefault() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable ->
                newWatchdogThread(runnable));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Probe probe = () -> runPackageManagerProbeOnMainThread(mainHandler);
        RestartRequester restartRequester = (reason, cause) -> requestSelfRestart(reason, cause);
        EventSink eventSink = new EventSink() {
            @Override
            public void debug(String message) {
                Logger.debug(message);
            }

            @Override
            public void info(String message) {
                Logger.info(message);
            }

            @Override
            public void warn(String message, Throwable throwable) {
                Logger.warn(message, throwable);
            }

            @Override
            public void error(String message, Throwable throwable) {
                Logger.error(message, throwable);
            }
        };
        return new SystemBinderWatchdog(scheduler, probe, restartRequester, eventSink);
    }

    /**
     * The compare-and-set makes repeated calls no-ops, so only one periodic task is ever scheduled
     * per start.
     */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            eventSink.debug("[SystemBinderWatchdog] start ignored: already started");
            return;
        }
        periodicFuture = scheduler.scheduleWithFixedDelay(
                this::runPeriodicProbeSafely, INITIAL_DELAY_SECONDS, PROBE_DELAY_SECONDS, TimeUnit.SECONDS);
        eventSink.info("[SystemBinderWatchdog] started initialDelaySeconds=" + INITIAL_DELAY_SECONDS
                + " probeDelaySeconds=" + PROBE_DELAY_SECONDS);
    }

    /**
     * Clearing started first lets an in-flight confirmation see the stop and skip the restart
     * request. cancel(false) does not interrupt a running probe, while shutdownNow then interrupts
     * running work and drops queued work.
     */
    public void stop() {
        if (!started.compareAndSet(true, false)) {
            return;
        }
        cancelFuture(periodicFuture);
        cancelFuture(confirmationFuture);
        confirmationPending.set(false);
        scheduler.shutdownNow();
        eventSink.info("[SystemBinderWatchdog] stopped");
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isConfirmationPending() {
        return confirmationPending.get();
    }

    /**
     * Catches every Throwable because a scheduleWithFixedDelay task that throws is never run
     * again. Only failures classified as binder death lead to a confirmation; anything else is
     * logged and the next period proceeds normally.
     */
    public void runPeriodicProbeSafely() {
        if (!started.get() || confirmationPending.get()) {
            return;
        }
        try {
            probe.run();
            eventSink.debug("[SystemBinderWatchdog] probe ok");
        } catch (Throwable throwable) {
            if (SystemBinderDeathClassifier.isSystemBinderDead(throwable)) {
                scheduleConfirmation(throwable);
            } else {
                eventSink.warn("[SystemBinderWatchdog] probe failed without binder death: "
                        + throwable.getClass().getName() + ": " + throwable.getMessage(), throwable);
            }
        }
    }

    /**
     * A successful probe here counts as recovery and triggers no restart. In every path past the
     * started check, the finally block clears confirmationPending so periodic probing resumes.
     */
    public void runConfirmationSafely(Throwable trigger) {
        if (!started.get()) {
            confirmationPending.set(false);
            return;
        }
        try {
            probe.run();
            eventSink.warn("[SystemBinderWatchdog] binder probe recovered during confirmation", null);
        } catch (Throwable throwable) {
            // started is checked again because stop may have run while this probe was blocked, for
            // up to 10 s, waiting on the main thread.
            if (started.get() && SystemBinderDeathClassifier.isSystemBinderDead(throwable)) {
                eventSink.error("[SystemBinderWatchdog] binder death confirmed; requesting self restart", throwable);
                restartRequester.request("periodic_probe_dead_system", throwable);
            } else {
                eventSink.warn("[SystemBinderWatchdog] confirmation failed without binder death: "
                        + throwable.getClass().getName() + ": " + throwable.getMessage(), throwable);
            }
        } finally {
            confirmationPending.set(false);
        }
    }

    /**
     * The compare-and-set ensures that two suspected deaths close together queue only one
     * confirmation.
     */
    private void scheduleConfirmation(Throwable trigger) {
        if (!confirmationPending.compareAndSet(false, true)) {
            return;
        }
        eventSink.warn("[SystemBinderWatchdog] binder death suspected; confirming in 3s", trigger);
        try {
            confirmationFuture = scheduler.schedule(() -> confirmFromWatchdog(trigger),
                    CONFIRM_DELAY_SECONDS, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            confirmationPending.set(false);
            if (started.get()) {
                eventSink.warn("[SystemBinderWatchdog] confirmation schedule failed: " + e.getMessage(), e);
            }
        }
    }

    private void confirmFromWatchdog(Throwable trigger) {
        runConfirmationSafely(trigger);
    }

    /**
     * Runs the query directly when already on the main looper, since posting and then waiting on
     * the same thread would block until the timeout. Otherwise the probe is posted and the caller
     * waits, and a failure captured on the main thread is rethrown unchanged on the waiting thread
     * so the death classifier sees the original exception.
     */
    private static void runPackageManagerProbeOnMainThread(Handler mainHandler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            probePackageManager();
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean timedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Handler.post returns false when the main looper is quitting, and that case is reported
        // as a probe failure.
        boolean posted = mainHandler.post(() -> runProbeWithLatch(timedOut, failure, latch));
        if (!posted) {
            throw new IllegalStateException("main thread rejected system binder probe");
        }

        try {
            if (!latch.await(MAIN_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Marks the timeout so that if the main thread reaches the posted runnable later,
                // it skips the query instead of running a probe nobody is waiting for.
                timedOut.set(true);
                throw new IllegalStateException("system binder probe timed out on main thread");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which would otherwise be lost by catching the
            // exception. This matters during stop, whose shutdownNow interrupts this thread.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("system binder probe interrupted", e);
        }

        Throwable throwable = failure.get();
        if (throwable != null) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The latch is counted down in finally so the waiting thread is released whether the query
     * succeeded, threw, or was skipped after a timeout.
     */
    private static void runProbeWithLatch(AtomicBoolean timedOut, AtomicReference<Throwable> failure,
                                          CountDownLatch latch) {
        try {
            if (!timedOut.get()) {
                probePackageManager();
            }
        } catch (Throwable throwable) {
            failure.set(throwable);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Asks the package manager for the package info of the "android" package, which round-trips
     * through system_server. Any failure is rethrown as-is, including checked exceptions.
     */
    private static void probePackageManager() {
        try {
            if (!FakeContext.isAvailable()) {
                throw new IllegalStateException("FakeContext is unavailable");
            }
            FakeContext.get().getPackageManager().getPackageInfo("android", 0);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call sites, which lets a checked Throwable be
     * thrown without a throws clause. The method never returns; the return type exists so callers
     * can write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * A future is null when it was never scheduled, for example when no death was ever suspected.
     */
    private static void cancelFuture(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    private static void requestSelfRestart(String reason, Throwable cause) {
        SelfRestartHelper.getInstance().requestSelfRestart(reason, cause);
    }

    private static Thread newWatchdogThread(Runnable runnable) {
        return GatewayUtils.newDaemonThread(runnable, "system-binder-watchdog", true);
    }

    /**
     * Signals failure only by throwing; returning normally counts as healthy.
     */
    public interface Probe {
        void run();
    }

    public interface RestartRequester {
        void request(String stage, Throwable cause);
    }

    public interface EventSink {
        void debug(String message);

        void info(String message);

        void warn(String message, Throwable throwable);

        void error(String message, Throwable throwable);
    }
}
