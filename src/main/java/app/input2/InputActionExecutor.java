package app.input2;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.input.TouchController;
import app.tracestats.InputTraceStats;
import app.util.GatewayUtils;

import archive.zip.NamedThreadFactory;
import archive.zip.ExecutorTask;
import archive.zip.ZipEntryOffset;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.handler.TouchDownTask;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.TraceLogger;
import com.valvivik.scrcpy.wrappers.DisplayManager;
import com.valvivik.scrcpy.wrappers.InputManager;

import input.PointerState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 触控输入状态机
 */
public final class InputActionExecutor {

    /**
     * Task posting from this class goes to this executor or to the main thread through this
     * bridge.
     */
    public final ElbeLorStore cursorBridge;
    public final ScheduledExecutorService executor;

    public final Object relativeLock = new Object();
    public final Object cursorLock = new Object();

    public volatile boolean cursorValid = true;
    public volatile boolean recoveryPending;
    public volatile DisplaySnapshot cachedTarget;
    public volatile boolean targetCached = false;
    // 当前光标坐标是否来自权威光标（非 center 兜底）。
    public volatile boolean centerFromCursor = false;

    public int pendingDx = 0;
    public int pendingDy = 0;
    public boolean relativeScheduled = false;

    // tap/longPress 按下期间置 true，此时相对移动一律丢弃。
    public volatile boolean barrierActive = false;
    public volatile boolean touchActive = false;

    /* tap 按下后延迟松开；tap 未决期间的相对移动由 barrierActive 直接丢弃。 */
    public PendingTap pendingTap = null;
    public long tapSequence = 1;
    public final ScheduledFuture[] scheduledFutures = new ScheduledFuture[5];

    /* 当前触控会话 */
    public TouchSession session = null;
    public CursorAnchor followState = null;
    public volatile int cursorX = 0;
    public volatile int cursorY = 0;
    public boolean cursorInitialized = false;

    /* hover 节流 */
    public long lastHoverTime = 0;
    public int lastHoverX = 0;
    public int lastHoverY = 0;

    /* touchDown 的起点：累积相对 touchMove 以它为基准 */
    public int pendingPointerX = 0;
    public int pendingPointerY = 0;

    /* 触点坐标与 TouchEvent 序列号 */
    public int touchX = 0;
    public int touchY = 0;
    public volatile int touchSequence = 0;

    public volatile boolean followTouchArmed = false;

    /* cursorTouch 快速路径 */
    public volatile int cursorTouchSeq = 0;
    public int cursorTouchX = 0;
    public int cursorTouchY = 0;
    public boolean cursorMovePending = false;
    public boolean cursorMoveFlag = false;

    /* 跟随移动跟踪 */
    public final FollowMoveTracker followMoveTracker = new FollowMoveTracker();

    public InputActionExecutor() {
        ElbeLorStore bridge = new ElbeLorStore(1);
        // A single-thread executor, so the flush, tap-release and touch tasks posted here never
        // run in parallel with each other.
        ScheduledExecutorService inputExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(7));
        if (inputExecutor == null) {
            throw new NullPointerException("runtime/inputExecutor == null");
        }
        this.cursorBridge = bridge;
        this.executor = inputExecutor;
        TouchTimeoutListener listener = new TouchTimeoutListener(this, this.executor);
        // Registers this executor with the shared TouchController; shutdown() clears the listener
        // again.
        TouchController.getInstance().listener = new DelegateHolder(listener);
    }

    public final void relativeMove(int dx, int dy, InputSource source, int strategy) {
        // A zero delta returns before the strategy check, so a zero move with strategy 0 does not
        // throw.
        if (dx == 0 && dy == 0) {
            return;
        }
        if (strategy == 0) {
            throw new NullPointerException("source/policy == null");
        }

        // 策略 2 不做合并，直接投递到 inputExecutor
        if (strategy == 2) {
            executor.execute(new TouchMoveTask(this, dx, dy, source, 1));
            return;
        }

        synchronized (relativeLock) {
            if (touchActive || barrierActive) {
                Logger.debug("InputActionExec 丢弃 relative move（barrier/touch session 中）: " + dx + "," + dy);
                TraceLogger.debug("INPUT", "丢弃相对移动 reason=barrier/touch dx=" + dx + " dy=" + dy);
                InputTraceStats.recordDrop("enqueueRelativeBarrier", dx, dy);
                return;
            }
            // Moves are summed until the single queued flush runs. For example, (3,1) then (2,-4)
            // flush as one move of (5,-3).
            pendingDx += dx;
            pendingDy += dy;
            // Only one flush task is queued at a time; flushRelativeMove clears the flag when it
            // takes the batch.
            if (!relativeScheduled) {
                relativeScheduled = true;
                executor.execute(new SessionStateTask(this, 1));
            }
        }
    }

    public final void flushRelativeMove() {
        int dx;
        int dy;
        // The batch is taken and reset under the lock, so moves arriving during this flush start a
        // new batch and schedule a new flush.
        synchronized (relativeLock) {
            dx = pendingDx;
            dy = pendingDy;
            pendingDx = 0;
            pendingDy = 0;
            relativeScheduled = false;
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        // A tap or touch session may have started after the move was queued; the taken batch is
        // then dropped, not put back.
        if (touchActive || barrierActive) {
            Logger.debug("InputActionExec flush 时丢弃 move（barrier/touch session 中）");
            TraceLogger.debug("INPUT", "flush 丢弃移动 reason=barrier/touch dx=" + dx + " dy=" + dy);
            InputTraceStats.recordDrop("flushBarrier", dx, dy);
            return;
        }
        // Without a usable target display, the batch is also dropped.
        if (!ensureCursorTarget()) {
            return;
        }
        // Example: screen width 1080, cursorX 1070, dx 20 gives 1090, which clamps to 1079.
        int nx = cursorX + dx;
        int ny = cursorY + dy;
        int clampedX = clampCursorX(nx);
        int clampedY = clampCursorY(ny);
        cursorX = clampedX;
        cursorY = clampedY;
        TraceLogger.debug("INPUT", "执行相对移动 dx=" + dx + " dy=" + dy + " cursor=" + clampedX + "," + clampedY);
        InputTraceStats.recordFlushMove(dx, dy, clampedX, clampedY);

        // The main-thread task gets the raw delta, not the clamped one.
        CursorMoveTask task = new CursorMoveTask(this, dx, dy, false);
        cursorBridge.postToMainThread(task);
        maybeHover();
    }

    public final void tap(int x, int y, int durationMs, InputSource source, DurationPolicy policy) {
        if (barrierActive) {
            Logger.warn("InputActionExec tap barrier 已激活，忽略 tap");
            return;
        }
        // The barrier is raised before anything else, so relative moves are dropped from here on.
        // Every failure path below lowers it again.
        barrierActive = true;

        DisplaySnapshot target = findFlyingMouseTarget();
        if (target == null) {
            barrierActive = false;
            Logger.warn("InputActionExec tap 无有效目标 Display");
            return;
        }

        int seq = nextTouchSequence();
        sendTouch(x, y, 0, seq);
        if (!TouchController.getInstance().touchDown(x, y, target.displayId)) {
            barrierActive = false;
            // Advances touchSequence once more, so nothing keyed to seq still matches the current
            // sequence.
            nextTouchSequence();
            Logger.warn("InputActionExec tap touchDown 失败");
            return;
        }

        TraceLogger.debug("INPUT", "tap down x=" + x + " y=" + y + " durationMs=" + durationMs);
        InputTraceStats.recordTouch("tapDown", x, y);

        // Hold time is kept in 50..500 ms. For example, 20 becomes 50, 800 becomes 500, and 200
        // stays 200.
        int delay = Math.max(50, Math.min(durationMs, 500));
        long boardSequence = TouchController.getInstance().sequence;
        tapSequence++;
        PendingTap pending = new PendingTap(boardSequence, source, policy,
                x, y, target.displayId);
        // The barrier stays raised until finishTap runs for this tap, either from the timer or
        // early from onSourceReleased.
        pendingTap = pending;
        ScheduledFuture f = executor.schedule(
                new ExecutorTask(this, pending, 5),
                delay, TimeUnit.MILLISECONDS);
        // The future is stored after scheduling. finishTap tolerates a null future if it runs
        // before this line.
        pending.future = f;
    }

    public final void longPress(int x, int y, int durationMs) {
        if (barrierActive) {
            Logger.warn("InputActionExec barrier 已激活，忽略 longPress");
            return;
        }
        // There is no target display check here. The display id falls back to 0 when
        // DisplayManager is missing.
        barrierActive = true;

        int seq = nextTouchSequence();
        sendTouch(x, y, 0, seq);
        TouchController controller = TouchController.getInstance();
        DisplayManager dm = DisplayManager.getInstance();
        if (!controller.touchDown(x, y, dm != null ? dm.getFlyingMouseTargetDisplayId() : 0)) {
            barrierActive = false;
            Logger.warn("InputActionExec longPress touchDown 失败");
            return;
        }

        InputTraceStats.recordTouch("longPressDown", x, y);

        // Hold time is kept in 300..2000 ms. On success this method leaves barrierActive set.
        int delay = Math.max(300, Math.min(durationMs, 2000));
        executor.schedule(new MoveActionTask(this, x, y, 7),
                delay, TimeUnit.MILLISECONDS);
    }

    public final void cancelTouchSession(String reason) {
        TouchSession current = session;
        // Without a session there is nothing to undo.
        if (current == null) {
            return;
        }
        cancelScheduledTasks();
        // touchUp is sent only while the controller still reports a touch, so an already-released
        // touch is not released twice.
        if (TouchController.getInstance().touching) {
            TouchController.getInstance().touchUp(touchX, touchY, current.display.displayId);
        }
        int pointX = touchX;
        int pointY = touchY;
        // In FOLLOW_TOUCH mode the release point and the cursor both move to the follow position,
        // so the cursor stays where the finger left.
        if (current.anchor == PointerAnchor.FOLLOW_TOUCH) {
            CursorAnchor anchor = followState;
            if (anchor != null) {
                pointX = anchor.cursorX;
                pointY = anchor.cursorY;
            }
            this.cursorX = pointX;
            this.cursorY = pointY;
        }
        int seq = nextTouchSequence();
        // Bumping the follow sequence first makes follow moves still queued for this session find
        // a stale token.
        invalidateFollowMove();
        enqueueTouchEvent(pointX, pointY, 2, seq, 0, current.sessionId, current.anchor, false);
        touchActive = false;
        cursorInitialized = false;
        session = null;
        followState = null;
        // The log uses the captured session after the fields have been cleared.
        Logger.warn("InputActionExec 触控会话失败并清理 reason=" + reason
                + " source=" + current.source
                + " sessionId=" + current.sessionId
                + " mode=" + current.anchor
                + " displayId=" + current.display.displayId);
    }

    public final void forceEndTouchSession(String reason) {
        // Scheduled tasks are cancelled and any pending tap is finished even when no touch session
        // is active.
        cancelScheduledTasks();
        if (pendingTap != null) {
            finishTap(pendingTap, true);
        }
        TouchSession current = session;
        if (touchActive && current != null) {
            int pointX = touchX;
            int pointY = touchY;
            if (current.anchor == PointerAnchor.FOLLOW_TOUCH) {
                CursorAnchor anchor = followState;
                if (anchor != null) {
                    pointX = anchor.cursorX;
                    pointY = anchor.cursorY;
                }
                this.cursorX = pointX;
                this.cursorY = pointY;
            }
            // Here touchUp is sent at the follow point, while cancelTouchSession sends it at
            // touchX/touchY.
            if (TouchController.getInstance().touching) {
                TouchController.getInstance().touchUp(pointX, pointY, current.display.displayId);
            }
            int seq = nextTouchSequence();
            invalidateFollowMove();
            enqueueTouchEvent(pointX, pointY, 2, seq, 0, current.sessionId, current.anchor, false);
            touchActive = false;
            cursorInitialized = false;
            session = null;
            followState = null;
            Logger.info("InputActionExec 强制收口触控会话 reason=" + reason
                    + " source=" + current.source
                    + " sessionId=" + current.sessionId
                    + " point=" + pointX + "," + pointY
                    + " displayId=" + current.display.displayId);
        }
    }

    public final void finishTap(PendingTap pending, boolean cancelFuture) {
        if (pending == null) {
            return;
        }
        // Only the tap that is still current is finished, so a second call for the same tap, or
        // one for a replaced tap, does nothing.
        if (pendingTap != pending) {
            return;
        }
        if (cancelFuture) {
            Future future = pending.future;
            if (future != null) {
                // cancel(false) does not interrupt a release task that is already running.
                future.cancel(false);
            }
        }
        try {
            TouchController.getInstance().touchUp(pending.x, pending.y, pending.displayId);
            TraceLogger.debug("INPUT", "tap up x=" + pending.x + " y=" + pending.y
                    + " early=" + cancelFuture + " source=" + pending.source);
            InputTraceStats.recordTouch("tapUp", pending.x, pending.y);
            int seq = nextTouchSequence();
            sendTouch(pending.x, pending.y, 2, seq);
        } finally {
            pendingTap = null;
            barrierActive = false;
        }
    }

    public final void postTouchUp(int durationMs, DurationPolicy policy, InputSource source) {
        executor.execute(new CursorTapTask(this, source, durationMs, policy));
    }

    public final void postSessionStart(PointerAnchor mode, InputSource source, Integer x, Integer y) {
        executor.execute(new TouchDownTask(this, source, mode, x, y));
    }

    public final void onSourceReleased(InputSource source) {
        PendingTap pending = pendingTap;
        if (pending == null) {
            return;
        }
        if (pending.source != source) {
            return;
        }
        // Only a tap from the same source with COMPLETE_ON_SOURCE_INPUT ends early; other taps
        // wait for their timer.
        if (pending.policy == DurationPolicy.COMPLETE_ON_SOURCE_INPUT) {
            finishTap(pending, true);
        }
    }

    /* ===== 跟随移动跟踪 ===== */

    public final void consumeFollowTouchMove(long token) {
        FollowMoveTracker tracker = followMoveTracker;
        TouchRecord task = null;
        synchronized (tracker) {
            // The record is taken only if no invalidateFollowMove ran since this token was issued.
            if (tracker.followSequence == token) {
                task = (TouchRecord) tracker.pendingFollow;
                tracker.pendingFollow = null;
            }
        }

        if (task != null) {
            try {
                // The move is applied only if no newer touch event and no other session has
                // started since it was recorded.
                if (touchSequence == task.pointerX) {
                    TouchSession current = session;
                    if (touchActive && current != null && current.sessionId == task.token) {
                        if (ElbeLorStore.isCursorInitialized()) {
                            CursorManager.getInstance().onFollowingTouchMove(task.pointerY, task.displayId);
                        }
                    }
                }
            } catch (Throwable t) {
                Logger.error("InputActionExec consumeLatestFollowTouchMove 异常: " + t.getMessage());
            }
        }

        // If another record arrived for the same token meanwhile, drain it in a new main-thread
        // task. Otherwise hasPendingFollow clears pendingFlag.
        if (followMoveTracker.hasPendingFollow(token)) {
            cursorBridge.postToMainThread(new ExecutorTask(this, new ZipEntryOffset(token, true), 6));
        }
    }

    public final void consumeCursorTouchMove(int token) {
        int x, y;
        synchronized (cursorLock) {
            // A changed token means nextCursorTouchSeq reset this fast path; the stale task just
            // stops.
            if (cursorTouchSeq != token) return;
            x = cursorTouchX;
            y = cursorTouchY;
            // Pending is cleared before the move is applied, so a move posted during the call sets
            // it again and is caught below.
            cursorMovePending = false;
        }

        try {
            if (!ElbeLorStore.isCursorInitialized()) {
                return;
            }
            CursorManager.getInstance().onTouchMove(x, y, false, 0);
        } catch (Throwable t) {
            Logger.error("InputActionExec consumeCursorTouchMove 主线程异常: " + t.getMessage());
        }

        boolean reschedule = false;
        synchronized (cursorLock) {
            // The token is checked again because the sequence may have changed during the
            // main-thread call.
            if (cursorTouchSeq != token) return;
            if (cursorMovePending) {
                reschedule = true;
            } else {
                // With nothing left, the flag is cleared and the drain loop ends here.
                cursorMoveFlag = false;
            }
        }

        if (reschedule) {
            cursorBridge.postToMainThread(
                    new LongPressTask(this, token, 2));
        }
    }

    /**
     * 返回当前输入状态机对某个入口的处理阶段：
     * 1 空闲，2 tap 可由该源收尾，3 触控会话中，4 barrier 中。
     */
    public final int computeInputState(InputSource source) {
        PendingTap currentTap = pendingTap;
        int currentSource = source.ordinal();
        // A session counts as active even if touchActive is already false, and it wins over the
        // barrier.
        boolean active = touchActive || session != null;
        boolean barrier = barrierActive;
        boolean hasPending = currentTap != null;
        int pendingSource = hasPending ? currentTap.source.ordinal() : -1;
        boolean isCompleteOnInput = hasPending && currentTap.policy == DurationPolicy.COMPLETE_ON_SOURCE_INPUT;

        if (active) {
            return 3;
        } else if (barrier) {
            if (isCompleteOnInput && pendingSource == currentSource) {
                return 2;
            } else {
                return 4;
            }
        }
        return 1;
    }

    /* ===== 内部方法 ===== */

    public final void sendTouch(int x, int y, int action, int sequence) {
        // Plain tap and long-press events carry token -1, mode ANCHORED, and no follow fade.
        enqueueTouchEvent(x, y, action, sequence, 0, -1L, PointerAnchor.ANCHORED, false);
    }

    public final void invalidateFollowMove() {
        FollowMoveTracker tracker = followMoveTracker;
        synchronized (tracker) {
            // Tasks holding the old sequence value no longer match and are skipped.
            tracker.followSequence += 1L;
            tracker.pendingFollow = null;
            tracker.pendingFlag = false;
        }
    }

    public final DisplaySnapshot findFlyingMouseTarget() {
        try {
            ScreenInfo info = DisplayManager.getInstance().getFlyingMouseScreenInfo();
            // A zero or negative size, a missing info object, or any exception all mean there is
            // no target.
            if (info == null || info.width <= 0 || info.height <= 0) {
                return null;
            }
            return new DisplaySnapshot(info.displayId, info.width, info.height, info.rotation);
        } catch (Throwable t) {
            GatewayUtils.logWarn(t, new StringBuilder("InputActionExec 读取飞鼠目标 Display 失败: "));
            return null;
        }
    }

    public final void enqueueTouchEvent(int x, int y, int action, int touchPointSequence, int buttonState, long token, PointerAnchor mode, boolean armFollowTouchFade) {
        CursorTouchStateTask state = new CursorTouchStateTask(this,
                touchPointSequence, action, mode, x, y, armFollowTouchFade, buttonState, token);
        // Touch state changes are applied on the main thread in posting order.
        cursorBridge.postToMainThread(state);
    }

    public final void maybeHover() {
        long now = SystemClock.uptimeMillis();
        // The 16 ms throttle limits hover injection to about 60 events per second.
        if (now - lastHoverTime < 16) {
            return;
        }
        injectHover(cursorX, cursorY, false);
    }

    public final void injectHover(int x, int y, boolean force) {
        long now = SystemClock.uptimeMillis();
        // force bypasses the throttle.
        if (!force && now - lastHoverTime < 16) {
            return;
        }
        PointerState pointer = PointerState.INSTANCE;
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent.PointerCoords[] coords = pointer.coords;
        MotionEvent.PointerCoords coord = coords[0];
        coord.x = x;
        coord.y = y;
        // Action 7 is MotionEvent.ACTION_HOVER_MOVE and source 8194 is InputDevice.SOURCE_MOUSE.
        // The shared pointer coords are overwritten for each event.
        MotionEvent ev = MotionEvent.obtain(eventTime, eventTime, 7, 1,
                pointer.properties, coords, 0, 0, 1.0F, 1.0F, 0, 0, 8194, 0);

        InputManager im = InputManager.getInstance();
        if (im != null) {
            DisplayManager dm = DisplayManager.getInstance();
            int displayId = dm != null ? dm.getFlyingMouseTargetDisplayId() : 0;
            InputManager.setDisplayId(ev, displayId);
            boolean ok = im.injectInputEvent(ev, 0);
            ev.recycle();
            if (!ok) {
                Logger.warn("HoverController hoverMove 失败: " + "(" + x + ", " + y + ")");
            }
        } else {
            Logger.error("HoverController InputManager 不可用");
            ev.recycle();
        }
        TraceLogger.debug("INPUT", "注入 hover x=" + x + " y=" + y);
        InputTraceStats.recordHover(x, y);
        // The timestamp is taken from the start of the call and is set even when injection failed,
        // so failures are throttled too.
        lastHoverTime = now;
    }

    /**
     * Pending taps and queued relative moves are left alone here.
     */
    public final void reset() {
        barrierActive = false;
        touchActive = false;
        cursorInitialized = false;
        session = null;
        followState = null;
        followTouchArmed = false;
        synchronized (cursorLock) {
            cursorMovePending = false;
            cursorMoveFlag = false;
        }
        // Bumping the sequence makes in-flight cursor touch move tasks stop at their token check.
        nextCursorTouchSeq();
    }

    public final void clearPendingMove() {
        synchronized (relativeLock) {
            pendingDx = 0;
            pendingDy = 0;
            relativeScheduled = false;
        }
    }

    public final boolean ensureCursorTarget() {
        DisplaySnapshot target = findFlyingMouseTarget();
        if (target == null) {
            return false;
        }

        boolean cacheMatches = targetCached
                && cachedTarget != null
                && cachedTarget.displayId == target.displayId
                && cachedTarget.width == target.width
                && cachedTarget.height == target.height
                && cachedTarget.rotation == target.rotation;

        // Fast path: the display is unchanged and the position is either the fallback center
        // without a cursor or already taken from the cursor.
        if (cacheMatches && (!ElbeLorStore.isCursorInitialized() || centerFromCursor)) {
            return true;
        }

        if (!ElbeLorStore.isCursorInitialized()) {
            // Without a cursor, start at the display center. For example, 1080x2400 gives
            // 540,1200.
            cursorX = target.width / 2;
            cursorY = target.height / 2;
            cachedTarget = target;
            targetCached = true;
            centerFromCursor = false;
        } else {
            if (!isCursorOnTarget(target)) {
                // Recovery is posted only once until recoveryPending is cleared. Moves keep
                // failing until the cursor reports the target display.
                if (!recoveryPending) {
                    recoveryPending = true;
                    cursorValid = false;
                    targetCached = false;
                    centerFromCursor = false;
                    cachedTarget = null;
                    cursorBridge.postToMainThread(new SessionStateTask(this, 2));
                }
                Logger.warn("InputActionExec authoritative cursor 等待目标 Display 刷新 target="
                        + target.displayId + " signature=" + target.signature);
                return false;
            }
            // The position is taken from the cursor, and centerFromCursor makes later calls hit
            // the fast path.
            int[] pos = CursorManager.getInstance().getCenter();
            cursorX = pos[0];
            cursorY = pos[1];
            cachedTarget = target;
            targetCached = true;
            centerFromCursor = true;
        }

        cursorValid = true;
        return true;
    }

    public final boolean drain(long timeoutMs) {
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // The marker task queues behind work already submitted. Delayed tasks that are not yet
            // due do not hold it up.
            executor.execute(new ExecutorTask(this, latch, 4));
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            // A rejected submission, such as after shutdown, reports false instead of throwing.
            Logger.error("InputActionExec reset 提交失败: " + e.getMessage());
            return false;
        }
    }

    public final void shutdown() {
        // Queued input is drained first, and the listener is detached before the executor stops
        // accepting tasks.
        drain(1000L);
        TouchController.getInstance().listener = null;
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    public final void cancelScheduledTasks() {
        for (int i = 0; i < scheduledFutures.length; i++) {
            Future f = scheduledFutures[i];
            if (f != null) {
                // Running tasks are allowed to finish; their slots are cleared either way.
                f.cancel(false);
                scheduledFutures[i] = null;
            }
        }
    }

    public final boolean isCursorAvailable() {
        if (!ElbeLorStore.isCursorInitialized()) {
            Logger.warn("InputActionExec cursorTouch: 光标未初始化");
            return false;
        }
        return true;
    }

    /**
     * Rotation is not compared here, unlike the cache check in ensureCursorTarget.
     */
    public final boolean isCursorOnTarget(DisplaySnapshot target) {
        return ElbeLorStore.isCursorInitialized()
                && CursorManager.getInstance().getDisplayId() == target.displayId
                && CursorManager.getInstance().getScreenWidth() == target.width
                && CursorManager.getInstance().getScreenHeight() == target.height;
    }

    public final int nextCursorTouchSeq() {
        // A new sequence also resets the pending and flag state, so any drain loop for the old
        // sequence ends.
        synchronized (cursorLock) {
            cursorTouchSeq++;
            cursorMovePending = false;
            cursorMoveFlag = false;
            return cursorTouchSeq;
        }
    }

    public final int nextTouchSequence() {
        return ++touchSequence;
    }

    public final boolean touchDownAt(int x, int y, int id) {
        int clampedX = clampDisplayX(x);
        int clampedY = clampDisplayY(y);
        TouchSession currentSession = session;

        // In FOLLOW_TOUCH mode the point is held strictly inside the session display, without the
        // ±200 margin.
        if (currentSession != null && currentSession.anchor == PointerAnchor.FOLLOW_TOUCH) {
            DisplaySnapshot target = currentSession.display;
            clampedX = clampIndex(x, target.width);
            clampedY = clampIndex(y, target.height);
        }
        if (!TouchController.getInstance().touchMove(clampedX, clampedY, id)) {
            return false;
        }
        // The stored touch point changes only after touchMove succeeds.
        touchX = clampedX;
        touchY = clampedY;
        if (currentSession != null && currentSession.anchor == PointerAnchor.FOLLOW_TOUCH && followState != null) {
            followState.cursorX = CursorAnchor.clampToRange(followState.displayWidth, clampedX);
            followState.cursorY = CursorAnchor.clampToRange(followState.displayHeight, clampedY);
        }
        return true;
    }

    public final int clampCursorX(int x) {
        if (ElbeLorStore.isCursorInitialized()
                && CursorManager.getInstance().getScreenWidth() > 0) {
            // Example: width 1080 keeps x in 0..1079. Without a cursor, only the lower bound 0
            // applies.
            return Math.max(0, Math.min(x, CursorManager.getInstance().getScreenWidth() - 1));
        }
        return Math.max(0, x);
    }

    public final int clampCursorY(int y) {
        if (ElbeLorStore.isCursorInitialized()
                && CursorManager.getInstance().getScreenHeight() > 0) {
            return Math.max(0, Math.min(y, CursorManager.getInstance().getScreenHeight() - 1));
        }
        return Math.max(0, y);
    }

    public final int clampDisplayX(int x) {
        try {
            DisplayManager dm = DisplayManager.getInstance();
            ScreenInfo info = dm.getScreenInfo();
            if (info != null && info.width > 0) {
                int w = info.width;
                // Up to 200 px past either edge is allowed. For example, width 1080 gives the
                // range -200..1279.
                return Math.max(-200, Math.min(x, w - 1 + 200));
            }
        } catch (Exception ignored) {
        }
        return Math.max(-200, Math.min(x, 32767));
    }

    public final int clampDisplayY(int y) {
        try {
            DisplayManager dm = DisplayManager.getInstance();
            ScreenInfo info = dm.getScreenInfo();
            if (info != null && info.height > 0) {
                int h = info.height;
                return Math.max(-200, Math.min(y, h - 1 + 200));
            }
        } catch (Exception ignored) {
        }
        return Math.max(-200, Math.min(y, 32767));
    }

    public final int clampScreenX(int x) {
        try {
            DisplayManager dm = DisplayManager.getInstance();
            ScreenInfo info = dm.getScreenInfo();
            if (info != null) {
                int w = info.width;
                // A width of 0 gives min(x, -1), which then becomes 0.
                return Math.max(0, Math.min(x, w - 1));
            }
        } catch (Exception ignored) {
        }
        return Math.max(0, x);
    }

    public final int clampScreenY(int y) {
        try {
            DisplayManager dm = DisplayManager.getInstance();
            ScreenInfo info = dm.getScreenInfo();
            if (info != null) {
                int h = info.height;
                return Math.max(0, Math.min(y, h - 1));
            }
        } catch (Exception ignored) {
        }
        return Math.max(0, y);
    }

    public static int clampToInt(long v) {
        if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (v < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) v;
    }

    public static int clampIndex(int idx, int size) {
        // A size of 0 or less always yields 0. For example, idx 12 with size 10 gives 9.
        return Math.max(0, Math.min(idx, Math.max(0, size - 1)));
    }

    public final String describeSession() {
        TouchSession current = session;
        if (current == null) {
            return "none";
        }
        return current.source.name();
    }

}
