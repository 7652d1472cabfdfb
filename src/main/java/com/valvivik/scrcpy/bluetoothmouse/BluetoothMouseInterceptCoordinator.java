/*
 * Coordinates one session of intercepting a Bluetooth mouse, from activation through report
 * delivery to teardown, and publishes every status change as a new immutable snapshot through the
 * state sink. activate cancels any pending work, which bumps generation, then submits a job to the
 * activation executor. Screen-change callbacks carry the generation they started with, so
 * onScreenChanged can drop stale ones before it installs a profile and calls startDelivery. fail
 * hands a delivery failure to the scheduler at most once per delivery, and abort releases keys and
 * input before it publishes a final status. close must stop new settings requests first and the
 * event thread last.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;
import com.valvivik.scrcpy.wrappers.ServiceManager;

import util.Triple;
import app.util.GatewayCallbacks;
import app.util.GatewayUtils;
import app.util.StartupStages;
import app.input2.TouchMoveTask;
import archive.zip.NamedThreadFactory;
import archive.zip.ExecutorTask;

import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.WebSocket;

/**
 * Coordinates the Bluetooth mouse interception: activation, delivery,
 * lifecycle management and state broadcasting.
 *
 * <p>Threading model:</p>
 * <ul>
 *   <li><b>eventThread</b>: daemon thread "BtMouse-Events".</li>
 *   <li><b>scheduler</b> (single thread): failure handling and the close task.</li>
 *   <li><b>activationExecutor</b> (single thread): activation tasks.</li>
 *   <li><b>commandExecutor</b> (1 thread / 1-element queue):
 *       motion-settings tasks.</li>
 * </ul>
 */
public final class BluetoothMouseInterceptCoordinator implements AutoCloseable, KeyMapMarker {
    /**
     * These three constants are used here only as the thread factory arguments of the scheduler,
     * the activation executor and the command executor.
     */
    private static final int MSG_SCREEN_CHECKED = 1;
    private static final int MSG_ACTIVATION = 2;
    private static final int MSG_TOUCH_MOVE = 3;

    // ======================================================================
    // State & threading
    // ======================================================================

    public final Object lock = new Object();
    /**
     * Runs the failure handling queued by fail and the close task; close waits up to three seconds
     * for that task.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(MSG_SCREEN_CHECKED));
    public final ExecutorService activationExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(MSG_ACTIVATION));
    /**
     * One worker and a one-slot queue with AbortPolicy, so a submission made while a task runs and
     * another waits throws RejectedExecutionException, which releaseProfileSession reports as
     * BUSY.
     */
    public final ThreadPoolExecutor commandExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            new NamedThreadFactory(MSG_TOUCH_MOVE),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Bounded at 2048 entries; abort and close offer MouseScrollState.DEFAULT after clearing it so
     * a waiting consumer wakes up.
     */
    public final ArrayBlockingQueue eventQueue =
            new ArrayBlockingQueue<>(2048);
    public final Thread eventThread;
    public final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Set by the first fail call so later failures in the same delivery return early;
     * startDelivery clears it for the next delivery.
     */
    public final AtomicBoolean deliveryPending = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet before a motion-settings task is queued, so only one save can be
     * accepted at a time.
     */
    public final AtomicBoolean applyInProgress = new AtomicBoolean(false);
    /**
     * Cleared first in close so no new settings request reaches the executor while it is shutting
     * down.
     */
    public final AtomicBoolean acceptingRequests = new AtomicBoolean(true);
    /**
     * Packed device-and-code keys of unmapped buttons already logged; guarded by its own monitor
     * and cleared by each startDelivery.
     */
    public final HashSet<Long> reportedKeys = new HashSet<>();
    public final String sessionId = UUID.randomUUID().toString();

    public boolean ready = true;

    /**
     * -1 means no device; fail and abort reset it to that value.
     */
    public volatile int lastDeviceId = -1;

    // ======================================================================
    // Collaborators
    // ======================================================================

    public final CursorRoutingService routing;
    public final GatewayCallbacks stateSink;
    public final BluetoothMouseController profileManager;
    public final HidTransport deliveryController;
    public final MouseSettingsFile deviceGuard;
    public final DeleteRequestHandler nativeBridge;
    public final PointerWatchdog inputSink;
    public final ButtonStateTracker profileStore;
    public final StartupStages screenStateCheck;
    public final StartupStages cursorCheck;
    public final StartupStages screenInfoSource;
    public final StartupStages profileFactory;
    public final PointerSpeedProfileReader sessionRegistry;
    public final MouseButtonDetector pendingRequests;
    public final MouseButtonMappingManager inputSource;
    public final MouseSettingsStore mouseConfig;
    /**
     * Replaced as a whole by publishState rather than mutated, so readers always see one
     * consistent snapshot.
     */
    public volatile MouseStateSnapshot state;
    /**
     * Incremented by every cancelPending; activation jobs capture it, and onScreenChanged ignores
     * callbacks whose value no longer matches.
     */
    public int generation;
    public Future pendingTask;
    public int deliveryDisplayId;
    /**
     * Set one second ahead when activation waits for the cursor.
     */
    public long retryDeadline;

    public boolean closed;

    // ======================================================================
    // Constructor
    // ======================================================================

    public BluetoothMouseInterceptCoordinator(CursorRoutingService routing,
                                              GatewayCallbacks onStateChange,
                                              HidTransport writer,
                                              MouseSettingsFile deviceGuard,
                                              DeleteRequestHandler nativeBridge,
                                              PointerWatchdog serverProxy,
                                              ButtonStateTracker keyboardTester,
                                              StartupStages knownDeviceMarker,
                                              StartupStages watchdogMarker,
                                              StartupStages displayProbe,
                                              StartupStages callbackQueue,
                                              PointerSpeedProfileReader screenEvents,
                                              MouseButtonMappingManager activeStateProvider,
                                              MouseButtonDetector lifecycleOwner,
                                              MouseSettingsStore initialSnapshot) {
        this.routing = routing;
        this.stateSink = onStateChange;
        this.deliveryController = writer;
        this.deviceGuard = deviceGuard;
        this.nativeBridge = nativeBridge;
        this.inputSink = serverProxy;
        this.profileStore = keyboardTester;
        this.screenStateCheck = knownDeviceMarker;
        this.cursorCheck = watchdogMarker;
        this.screenInfoSource = displayProbe;
        this.profileFactory = callbackQueue;
        this.sessionRegistry = screenEvents;
        this.inputSource = activeStateProvider;
        this.pendingRequests = lifecycleOwner;
        this.mouseConfig = initialSnapshot;
        // The controller receives this coordinator, so it exists only after the collaborator
        // fields above are assigned; the initial snapshot's current settings are then applied to
        // it.
        this.profileManager = new BluetoothMouseController(this, activeStateProvider, lifecycleOwner,
                new ElbeLorStore(this));
        profileManager.applySnapshot((MouseMotionSettings) initialSnapshot.current);
        // The native writer decides support once; the first snapshot has revision 1, is disabled,
        // and carries status "unsupported" with NATIVE_LIBRARY_UNAVAILABLE when the writer is
        // missing.
        boolean supported = writer.isAvailable();
        state = new MouseStateSnapshot(sessionId, 1,
                supported,
                false, false,
                supported ? "disabled" : "unsupported",
                false,
                supported ? "" : "NATIVE_LIBRARY_UNAVAILABLE");
        // The pointer watchdog and pointer icon are reset before any interception starts.
        serverProxy.stopWatchdog();
        nativeBridge.resetPointerIcon();

        // Started last so the task sees every field assigned; as a daemon it does not keep the
        // process alive.
        this.eventThread = new Thread(new InterceptCoordinatorTask(this, 3),
                "BtMouse-Events");
        eventThread.setDaemon(true);
        eventThread.start();
    }

    /**
     * Builds one log line that names the profile, or the fallback reason when the type is 3.
     */
    public static void logProfile(MouseProfile profile) {
        // Profile type 3 is the flat fallback
        if (profile.profileType == 3) {
            GatewayUtils.logWarn(new StringBuilder("BtMouseAcceleration profile=FLAT_FALLBACK reason="),
                    profile.reason);
        } else {
            ProfileHelpers.appendAndLog(new StringBuilder("BtMouseAcceleration profile=")
                    .append(ProfileHelpers.profileTypeName(profile.profileType))
                    .append(" source=")
                    .append(ProfileHelpers.sourceName(profile.source))
                    .append(" fingerprint="), profile.fingerprint);
        }
    }

    /**
     * Result handler of an activation job: it drops work after close, after disabling, after a
     * newer activation or with the screen off.
     */
    public final void onScreenChanged(int generation, IntPair discoveredIdentity, int attempt,
                                      MouseProfile targetProfile) {
        if (closed || !state.enabled || generation != this.generation
                || !isScreenOn()) {
            return;
        }
        // The display identity is compared in both parts, so a change of display id or of size and
        // rotation counts as a move.
        IntPair currentIdentity = currentDisplay();
        boolean unchanged = discoveredIdentity.first == currentIdentity.first
                && discoveredIdentity.second == currentIdentity.second;
        if (!unchanged) {
            // The first mismatch restarts activation as attempt 1; a second mismatch stops
            // retrying and delivers with a fallback profile for the current display.
            if (attempt == 0) {
                activate(1);
            } else {
                MouseProfile fallbackProfile = MouseProfile.fallback(
                        currentIdentity.first,
                        System.nanoTime(),
                        "PROFILE_TARGET_DISPLAY_UNPROVEN");
                // Profile and per-state data are replaced together under lock so no reader sees a
                // new profile with old states.
                synchronized (lock) {
                    MouseProfileState acceleration = profileManager.tracker;
                    acceleration.profile = fallbackProfile;
                    acceleration.states.clear();
                }
                logProfile(fallbackProfile);
                startDelivery(currentIdentity.second);
            }
            return;
        }
        // The measured profile is installed only when the display still matches what the job
        // probed; a null profile here throws.
        synchronized (lock) {
            MouseProfileState acceleration = profileManager.tracker;
            if (targetProfile == null) {
                throw new NullPointerException("profile == null");
            }
            acceleration.profile = targetProfile;
            acceleration.states.clear();
        }
        logProfile(targetProfile);
        startDelivery(currentIdentity.second);
    }

    /**
     * With the screen off or the cursor not ready it cancels pending work and publishes a waiting
     * status instead of activating.
     */
    public final void tryActivate() {
        if (closed || !state.enabled) return;
        if (!isScreenOn()) {
            cancelPending();
            publishState(true, false, "suspendedScreenOff",
                    false, "");
            return;
        }
        // Any Throwable from the cursor manager counts as not ready, so activation waits instead
        // of failing.
        boolean cursorReady = false;
        try {
            cursorReady = CursorManager.getInstance().isInitialized();
        } catch (Throwable ignored) {
        }
        if (!cursorReady) {
            cancelPending();
            publishState(true, false, "waitingCursor", false, "CURSOR_NOT_READY");
            retryDeadline = System.currentTimeMillis() + 1000;
            return;
        }
        activate(0);
    }

    /**
     * Arms the active detection only when it belongs to this socket and client id.
     */
    public final void bindSocket(WebSocket socket, String clientId) {
        synchronized (pendingRequests) {
            if (MouseButtonDetector.matches(pendingRequests.active, socket, clientId)) {
                pendingRequests.active.armed = true;
            }
        }
    }

    /**
     * Shutdown order: refuse settings requests, let the settings worker finish for up to 1200 ms,
     * run the close task, then stop the event thread and the running shell command, and last stop
     * the executors.
     */
    @Override
    public final void close() {
        acceptingRequests.set(false);
        commandExecutor.shutdown();
        try {
            if (!commandExecutor.awaitTermination(1200, TimeUnit.MILLISECONDS)) {
                commandExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            commandExecutor.shutdownNow();
        }
        try {
            // A timeout or task failure is logged and the pointer icon is reset here, so the icon
            // is restored even when the close task did not finish.
            scheduler.submit(new InterceptCoordinatorTask(this, 2)).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("BtMouseIntercept 关闭超时: "));
            nativeBridge.resetPointerIcon();
        }
        // The flag, the queued DEFAULT entry and the interrupt each wake the event thread by a
        // different route.
        running.set(false);
        eventQueue.offer(MouseScrollState.DEFAULT);
        eventThread.interrupt();
        ShellCommandRunner jobs = sessionRegistry.runner;
        // The command runner is marked cancelled under its own lock before the running command is
        // killed.
        synchronized (jobs.lock) {
            jobs.cancelled = true;
        }
        jobs.killProcess();
        activationExecutor.shutdownNow();
        scheduler.shutdownNow();
    }

    // ======================================================================
    // Lifecycle
    // ======================================================================

    public final void activate(int attempt) {
        // cancelPending increments generation first, so the job captures the new value and any
        // older job becomes stale.
        cancelPending();
        int expected = generation;
        IntPair identity = currentDisplay();
        publishState(true, false, "activating", false, "");
        TouchMoveTask job = new TouchMoveTask(this, identity, expected, attempt);
        pendingTask = activationExecutor.submit(job);
    }

    /**
     * Stops delivery before releasing keys, so no new reports arrive while held buttons are
     * released.
     */
    public final void abort(String status, String errorCode, boolean nightMode) {
        cancelPending();
        pendingRequests.clear();
        deliveryController.setDelivery(false);
        lastDeviceId = -1;
        eventQueue.clear();
        // isReady releases every held button now; its result is kept so that failure is reported
        // even if input drains.
        boolean neutral = isReady();
        deliveryController.stop();
        // Waits up to 1200 ms for the routed input to drain.
        boolean inputReleased = routing.input.drain(1200L);
        inputSink.stopWatchdog();
        nativeBridge.resetPointerIcon();
        // If drain succeeds but buttons stay held, status becomes "error" with KEY_CLEANUP_FAILED;
        // if drain times out, CLEANUP_TIMEOUT; otherwise the caller's status and code stand.
        boolean clean = inputReleased && neutral;
        publishState(nightMode, false, clean ? status : "error",
                false, clean ? errorCode
                        : inputReleased ? "KEY_CLEANUP_FAILED" : "CLEANUP_TIMEOUT");
        eventQueue.offer(MouseScrollState.DEFAULT);
    }

    /**
     * The caller thread only stops delivery and clears queued events; the rest of the failure
     * handling runs on the scheduler thread.
     */
    public final void fail(String errorCode) {
        if (!deliveryPending.compareAndSet(false, true)) return;
        deliveryController.setDelivery(false);
        lastDeviceId = -1;
        eventQueue.clear();
        scheduler.execute(new ExecutorTask(this, errorCode, 1));
    }

    /**
     * Bumping generation invalidates callbacks from the cancelled job even if cancel(true) cannot
     * stop it in time.
     */
    public final void cancelPending() {
        generation++;
        Future task = pendingTask;
        pendingTask = null;
        if (task != null) task.cancel(true);
        sessionRegistry.runner.killProcess();
    }

    /**
     * Any failure to query power state counts as screen on, so interception is not suspended on an
     * error.
     */
    public final boolean isScreenOn() {
        try {
            return ServiceManager.getPowerManager().isScreenOn(0);
        } catch (Throwable e) {
            return true;
        }
    }

    // ======================================================================
    // Key handling
    // ======================================================================

    /**
     * event.count: 1 press, 2 repeat, 3 release, 4 cancel (release with FLAG_CANCELED).
     */
    public final int handleKey(PointerEvent event) {
        // The tracker's monitor serializes press, repeat and release for every button.
        ButtonStateTracker tracker = profileStore;
        int result;
        synchronized (tracker) {
            QueuedItem item = tracker.pressedButtons.get(event.source.code);
            int action = ProfileHelpers.toZeroBased(event.count);
            // Result codes: 2 means nothing was done (unknown key, wrong state), 1 means the
            // report was sent, 3 means the send failed.
            result = 2;
            // Action 0 presses only an unrecorded button, action 1 repeats a recorded one, and
            // actions 2 and 3 finish a recorded press, with cancel when count is 4.
            if (action != 0) {
                if (action != 1) {
                    // Finishing requires a recorded press.
                    if ((action == 2 || action == 3) && item != null) {
                        result = tracker.release(item, event.count == 4, false);
                    }
                } else if (item != null) {
                    // The repeat count is committed only after a successful send, so a failed send
                    // can be retried with the same number.
                    int repeat = item.repeatCount + 1;
                    HidReport report = ButtonStateTracker.buildReport(item.body, item.sequence,
                            tracker.nextTimestamp(), 0, repeat, tracker.currentModifierMask(), false);
                    if (!DeleteRequestHandler.injectKeyEvent(report)) {
                        result = 3;
                    } else {
                        item.repeatCount = repeat;
                        result = 1;
                    }
                }
            } else if (item == null) {
                result = tracker.press(event);
            }
        }
        return result;
    }

    /**
     * Checks run in order: shutdown, support, then the single-save claim, so BUSY is reported only
     * for a live, supported service.
     */
    public final void releaseProfileSession(SettingsOperation request,
                                            InterceptCallback response) {
        if (!acceptingRequests.get()) {
            response.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                    "INTERNAL_ERROR", "服务正在关闭"));
            return;
        }
        if (!state.supported) {
            response.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                    "NOT_SUPPORTED", "当前服务不支持运动设置"));
            return;
        }
        if (!applyInProgress.compareAndSet(false, true)) {
            response.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                    "BUSY", "已有运动设置正在保存"));
            return;
        }
        try {
            commandExecutor.execute(
                    new MotionSettingsTask(this, request, response, 0));
        } catch (RejectedExecutionException e) {
            // The claim is released on rejection, because no task will run to clear it.
            applyInProgress.set(false);
            response.onError(new BluetoothMouseInterceptCoordinator.InterceptException(
                    "BUSY", "运动设置执行器繁忙"));
        }
    }

    /**
     * Drops the active detection when its sink identity is the owner or equals it, and forgets any
     * ended detection for that owner.
     */
    public final void unregister(Object owner) {
        synchronized (pendingRequests) {
            Triple pending = pendingRequests.active;
            if (pending != null) {
                Object identity = ((DetectionSink) pending.first).identity();
                if (identity == owner || (identity != null && identity.equals(owner))) {
                    pendingRequests.active = null;
                }
            }
            pendingRequests.endedDetections.remove(owner);
        }
    }

    // ======================================================================
    // State
    // ======================================================================

    public final void publishState(boolean enabled, boolean ready,
                                   String status, boolean disconnected,
                                   String errorCode) {
        MouseStateSnapshot current = state;
        state = new MouseStateSnapshot(sessionId,
                current.stateRevision + 1,
                current.supported,
                enabled, ready, status, disconnected, errorCode);
        stateSink.broadcastMouseInterceptState(
                state);
    }

    /**
     * The profile reset runs before releaseAll and is stored first, so both cleanups always run
     * and the result is true only if both succeed.
     */
    public final boolean isReady() {
        boolean neutral;
        synchronized (lock) {
            neutral = profileManager.reset();
        }
        return profileStore.releaseAll() && neutral;
    }

    /**
     * Packs the flying-mouse display as (displayId, hash); for 1080x2400 at rotation 0 on display
     * 0 the hash is ((1080*31+2400)*31+0)*31+0 = 34480680.
     */
    public final IntPair currentDisplay() {
        try {
            ScreenInfo flyingMouseScreenInfo = DisplayManager.getInstance().getFlyingMouseScreenInfo();
            int hash = ((flyingMouseScreenInfo.width * 31 + flyingMouseScreenInfo.height) * 31
                    + flyingMouseScreenInfo.rotation) * 31;
            int displayId = flyingMouseScreenInfo.displayId;
            return new IntPair(displayId, hash + displayId);
        } catch (Throwable e) {
            // Any lookup failure yields (0, 0), which can match another failed lookup and so count
            // as unchanged.
            return new IntPair(0, 0);
        }
    }

    // ======================================================================
    // Delivery
    // ======================================================================

    public final void startDelivery(int identity) {
        if (closed || !state.enabled || !isScreenOn()) {
            return;
        }
        deliveryDisplayId = identity;
        deliveryPending.set(false);
        synchronized (reportedKeys) {
            reportedKeys.clear();
        }
        publishState(true, false, "waitingDevice", false, "");

        // A failed start keeps the session enabled but shows "error" with
        // NATIVE_LIBRARY_UNAVAILABLE.
        if (!deliveryController.start()) {
            publishState(true, false,
                    "error", false, "NATIVE_LIBRARY_UNAVAILABLE");
        }
    }

    public final void logUnmappedKey(int deviceId, int code) {
        // The device id fills the high 32 bits and the code the low 32; masking the code keeps a
        // negative code from overwriting the device bits, so device 5 and code 272 give
        // 21474836752.
        long key = ((long) deviceId << 32) ^ (code & 0xFFFFFFFFL);
        synchronized (reportedKeys) {
            if (!reportedKeys.add(key)) {
                return;
            }
        }
        Logger.warn("BtMouseIntercept 未映射键，本次激活仅记录一次"
                + " deviceId=" + deviceId + " linuxCode=" + code);
    }

    /**
     * Carries a short machine-readable code such as BUSY or NOT_SUPPORTED next to the readable
     * message.
     */
    public static final class InterceptException extends RuntimeException {
        public final String code;

        public InterceptException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
