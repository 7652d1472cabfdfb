/*
 * Runnable with three roles picked by action. Action 0 applies a relative move to an active touch
 * session: it sends the first of five interpolation steps at once and schedules the other four. It
 * then either hands the final point to the follow-move tracker or queues a touch event. Action 1
 * moves the cursor by a delta once the input barrier allows it. Action 2, set by the first
 * constructor, reads a mouse profile through the Bluetooth mouse coordinator and schedules a
 * scroll task with it, using a fallback profile when the read fails.
 */
package app.input2;

import app.tracestats.InputTraceStats;
import app.util.GatewayUtils;
import archive.zip.ExecutorTask;
import archive.zip.ZipEntryOffset;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseScrollTask;
import com.valvivik.scrcpy.bluetoothmouse.IntPair;
import com.valvivik.scrcpy.bluetoothmouse.MouseProfile;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.TraceLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class TouchMoveTask implements Runnable {

    public final int action;

    /**
     * Typed Object because the two constructors store different types; run casts it according to
     * action.
     */
    public final Object session;

    public final Object source;

    public final int dx;

    public final int dy;

    public TouchMoveTask(BluetoothMouseInterceptCoordinator coordinator, IntPair request, int dx, int dy) {
        this.action = 2;
        this.session = coordinator;
        this.source = request;
        this.dx = dx;
        this.dy = dy;
    }

    public TouchMoveTask(InputActionExecutor executor, int dx, int dy, InputSource source, int action) {
        this.action = action;
        this.session = executor;
        this.dx = dx;
        this.dy = dy;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                InputActionExecutor executor = (InputActionExecutor) this.session;
                int dx = this.dx;
                int dy = this.dy;
                InputSource source = (InputSource) this.source;
                String dropReason;
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(delta) 时未处于 touch session");
                    dropReason = "touchMoveDeltaNoSession";
                } else {
                    TouchSession touchSession = executor.session;
                    // Only the source that owns the session may move it; a mismatch is logged and
                    // recorded as a dropped move.
                    if (touchSession != null && touchSession.source == source) {
                        // If touchX and touchY have not been set yet, the current cursor position
                        // becomes the start. Without a cursor target, the move is dropped with no
                        // trace record.
                        if (!executor.cursorInitialized) {
                            if (!executor.ensureCursorTarget()) {
                                return;
                            }
                            executor.touchX = executor.cursorX;
                            executor.touchY = executor.cursorY;
                            executor.cursorInitialized = true;
                            Logger.warn("InputActionExec touchMove(delta) 未先收到 touchDown，已用当前光标初始化");
                        }
                        // A zero delta returns after that initialization, so it can still seed the
                        // start point.
                        if (dx == 0 && dy == 0) {
                            return;
                        }
                        executor.cancelScheduledTasks();
                        int startX = executor.touchX;
                        int startY = executor.touchY;
                        PointerAnchor followTouch = PointerAnchor.FOLLOW_TOUCH;
                        int targetX;
                        int targetY;
                        // In FOLLOW_TOUCH mode, the start is the follow state's cursor point. The
                        // anchor is advanced by the delta through clampToRange against the display
                        // width and height and written back, so the next delta builds on it. A
                        // missing follow state cancels the session.
                        if (touchSession.anchor == followTouch) {
                            CursorAnchor followState = executor.followState;
                            if (followState == null) {
                                executor.cancelTouchSession("FOLLOW_STATE_MISSING");
                                return;
                            }
                            startX = followState.cursorX;
                            startY = followState.cursorY;
                            followState.anchorX = CursorAnchor.clampToRange(followState.displayWidth, (long) followState.anchorX + dx);
                            targetY = CursorAnchor.clampToRange(followState.displayHeight, (long) followState.anchorY + dy);
                            followState.anchorY = targetY;
                            targetX = followState.anchorX;
                        } else {
                            targetX = InputActionExecutor.clampToInt((long) startX + dx);
                            targetY = InputActionExecutor.clampToInt((long) startY + dy);
                        }
                        InputTraceStats.recordTouch("touchMoveDelta", targetX, targetY);
                        // Follow-touch targets from clampToRange are used as they are; the other
                        // modes go through clampScreenX and clampScreenY.
                        int screenX = touchSession.anchor == followTouch ? targetX : executor.clampScreenX(targetX);
                        int screenY = touchSession.anchor == followTouch ? targetY : executor.clampScreenY(targetY);
                        int sequence = executor.touchSequence;
                        // 0 = no direction, 1 = mostly vertical, 2 = mostly horizontal
                        int direction;
                        // For example, dx=5 and dy=-8 give 1 because 5 is not greater than 8, and
                        // ties also give 1. Follow-touch moves always get 0.
                        if (touchSession.anchor != followTouch) {
                            int absX = Math.abs(dx);
                            int absY = Math.abs(dy);
                            if (absX != 0 || absY != 0) {
                                if (absX > absY) {
                                    direction = 2;
                                } else {
                                    direction = 1;
                                }
                            } else {
                                direction = 0;
                            }
                        } else {
                            direction = 0;
                        }
                        // True only for ANCHORED sessions with a nonzero direction, and passed on
                        // only in the enqueueTouchEvent call.
                        boolean anchoredMove = touchSession.anchor == PointerAnchor.ANCHORED && direction != 0;
                        // The move is split into 5 steps: the first is sent now, the rest are scheduled 2 ms apart
                        int step = 0;
                        while (step < 5) {
                            int nextStep = step + 1;
                            // Step n lands at start + (target - start) * n / 5, computed in long
                            // with truncating division. For example, start 100 and target 112 give
                            // 102, 104, 107, 109 and 112. The fifth step always equals the
                            // unclamped target.
                            int stepX = InputActionExecutor.clampToInt((targetX - (long) startX) * nextStep / 5L + startX);
                            int stepY = InputActionExecutor.clampToInt((targetY - (long) startY) * nextStep / 5L + startY);
                            long sessionId = touchSession.sessionId;
                            if (step == 0) {
                                // Only the first step runs synchronously. If it fails, the session
                                // is cancelled and no later step is scheduled.
                                if (!executor.touchDownAt(stepX, stepY, touchSession.display.displayId)) {
                                    executor.cancelTouchSession("TOUCH_MOVE_FAILED");
                                    return;
                                }
                            } else {
                                // Steps 2 to 5 run 2, 4, 6 and 8 ms later and are stored at
                                // indices 1 to 4 of scheduledFutures.
                                executor.scheduledFutures[step] = executor.executor.schedule(new TouchMoveStepTask(executor, sessionId, stepX, stepY, touchSession, nextStep), step * 2L, TimeUnit.MILLISECONDS);
                            }
                            step = nextStep;
                        }
                        PointerAnchor anchor = touchSession.anchor;
                        if (anchor == PointerAnchor.FOLLOW_TOUCH) {
                            // The cursor jumps straight to the final point, while the TouchRecord
                            // carries the pointer id and session id for the flush.
                            executor.cursorX = screenX;
                            executor.cursorY = screenY;
                            FollowMoveTracker followMoveTracker = executor.followMoveTracker;
                            long sessionId = touchSession.sessionId;
                            int pointerId = touchSession.pointerId;
                            TouchRecord record = new TouchRecord(pointerId, screenX, screenY, sessionId);
                            boolean scheduleFlush;
                            ZipEntryOffset flushRequest;
                            // Keep only the latest record; a flush is posted only when none is pending
                            synchronized (followMoveTracker) {
                                followMoveTracker.pendingFollow = record;
                                scheduleFlush = !followMoveTracker.pendingFlag;
                                if (scheduleFlush) {
                                    followMoveTracker.pendingFlag = true;
                                }
                                // The flush request keeps the tracker's followSequence and whether
                                // this call scheduled the flush. It is passed to the ExecutorTask
                                // posted below with action 6.
                                long generation = followMoveTracker.followSequence;
                                flushRequest = new ZipEntryOffset(generation, scheduleFlush);
                            }
                            if (scheduleFlush) {
                                executor.cursorBridge.postToMainThread(new ExecutorTask(executor, flushRequest, 6));
                            }
                            return;
                        }
                        // Non-follow moves queue the final point as action 1, with the
                        // touchSequence read before the steps were scheduled.
                        executor.enqueueTouchEvent(screenX, screenY, 1, sequence, direction, touchSession.sessionId, anchor, anchoredMove);
                        return;
                    }
                    Logger.warn("InputActionExec touchMove(delta) 来源不匹配 source=" + source + " activeSource=" + executor.describeSession());
                    dropReason = "touchMoveDeltaSourceMismatch";
                }
                InputTraceStats.recordDrop(dropReason, dx, dy);
                return;
            }
            case 1: {
                InputActionExecutor executor = (InputActionExecutor) this.session;
                int dx = this.dx;
                int dy = this.dy;
                InputSource inputSource = (InputSource) this.source;
                // A state of 1 lets the move through, and 2 lets it through after
                // onSourceReleased. Any other value is a barrier; its name is logged and the move
                // is dropped.
                int inputState = executor.computeInputState(inputSource);
                if (inputState == 2) {
                    executor.onSourceReleased(inputSource);
                } else if (inputState != 1) {
                    Logger.warn("InputActionExec ordered move 被输入 barrier 阻止 source=" + inputSource + " activeSource=" + executor.describeSession() + " reason=" + GatewayUtils.barrierName(inputState));
                    InputTraceStats.recordDrop("orderedMoveBarrier", dx, dy);
                    return;
                }
                if (executor.ensureCursorTarget()) {
                    // cursorX and cursorY hold the clamped sum, but CursorMoveTask receives the
                    // raw delta with the absolute flag false.
                    executor.cursorX = executor.clampCursorX(InputActionExecutor.clampToInt(executor.cursorX + ((long) dx)));
                    executor.cursorY = executor.clampCursorY(InputActionExecutor.clampToInt(executor.cursorY + ((long) dy)));
                    TraceLogger.debug("INPUT", "执行有序相对移动 dx=" + dx + " dy=" + dy + " cursor=" + executor.cursorX + "," + executor.cursorY);
                    InputTraceStats.recordFlushMove(dx, dy, executor.cursorX, executor.cursorY);
                    executor.cursorBridge.postToMainThread(new CursorMoveTask(executor, dx, dy, false));
                    executor.maybeHover();
                    return;
                }
                return;
            }
            default: {
                BluetoothMouseInterceptCoordinator coordinator = (BluetoothMouseInterceptCoordinator) this.session;
                IntPair request = (IntPair) this.source;
                int dx = this.dx;
                int dy = this.dy;
                Executor scheduler = coordinator.scheduler;
                try {
                    // If readProfile is interrupted, the interrupt flag is restored and no scroll
                    // is scheduled. Any other failure schedules the scroll with a fallback profile
                    // stamped with System.nanoTime(). The last argument, 0 or 1, tells the two
                    // paths apart.
                    MouseProfile profile = coordinator.sessionRegistry.readProfile(request.first);
                    scheduler.execute(new BluetoothMouseScrollTask(coordinator, dx, request, dy, profile, 0));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                } catch (Throwable error) {
                    int profileId = request.first;
                    coordinator.profileFactory.getClass();
                    MouseProfile profile = MouseProfile.fallback(profileId, System.nanoTime(), "PROFILE_COMMAND_FAILED");
                    scheduler.execute(new BluetoothMouseScrollTask(coordinator, dx, request, dy, profile, 1));
                }
                return;
            }
        }
    }
}
