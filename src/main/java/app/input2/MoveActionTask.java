/*
 * Runnable that carries one pointer request into InputActionExecutor, with the action code
 * selecting the kind of request. Codes 0 and 1 are an absolute or accumulated move inside a
 * remote-protocol touch session. Code 2 is an absolute cursor move, 3 and 5 start or move a
 * fallback cursor touch, and 4 injects a hover. Code 6 resets state on a display target change,
 * and any other value ends a long press. Requests that do not fit the current state are dropped
 * and recorded in InputTraceStats. Work for the cursor overlay is posted through cursorBridge as
 * further tasks.
 */
package app.input2;

import app.input.TouchController;
import app.tracestats.InputTraceStats;
import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.TraceLogger;

public final class MoveActionTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public final int x;

    public final int y;

    public MoveActionTask(InputActionExecutor session, int x, int y, int action) {
        this.action = action;
        this.session = session;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        int x = this.x;
        switch (this.action) {
            case 0: {
                int y = this.y;
                String dropReason;
                // A touch move needs an active session whose source is REMOTE_PROTOCOL. The drop
                // reason names whichever of those checks failed.
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(absolute) 时未处于 touch session");
                    dropReason = "touchMoveAbsoluteNoSession";
                } else {
                    TouchSession activeSession = executor.session;
                    if (executor.touchActive && activeSession != null
                            && activeSession.source == InputSource.REMOTE_PROTOCOL) {
                        TouchSession touchSession = executor.session;
                        // If touchDownAt rejects the point, the whole touch session is cancelled,
                        // not just this move.
                        if (touchSession != null && executor.touchDownAt(x, y, touchSession.display.displayId)) {
                            InputTraceStats.recordTouch("touchMoveAbsolute", x, y);
                            // touchDownAt gets the raw point, while the queued event gets it clamped
                            // to the screen.
                            executor.enqueueTouchEvent(executor.clampScreenX(x), executor.clampScreenY(y), 1, executor.touchSequence, 0, touchSession.sessionId, touchSession.anchor, false);
                            return;
                        }
                        executor.cancelTouchSession("TOUCH_MOVE_ABSOLUTE_FAILED");
                        return;
                    }
                    dropReason = "touchMoveAbsoluteSourceMismatch";
                }
                InputTraceStats.recordDrop(dropReason, x, y);
                return;
            }
            case 1: {
                int y = this.y;
                String dropReason;
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(accumulated) 时未处于 touch session");
                    dropReason = "touchMoveAccumulatedNoSession";
                } else {
                    TouchSession activeSession = executor.session;
                    if (executor.touchActive && activeSession != null
                            && activeSession.source == InputSource.REMOTE_PROTOCOL) {
                        TouchSession touchSession = executor.session;
                        // The sum is formed in long so it cannot overflow before clampToInt
                        // narrows it. pendingPointerX and pendingPointerY are only read here, so
                        // repeated accumulated moves all start from the same base.
                        int targetX = InputActionExecutor.clampToInt((long) executor.pendingPointerX + x);
                        int targetY = InputActionExecutor.clampToInt((long) executor.pendingPointerY + y);
                        if (touchSession != null && executor.touchDownAt(targetX, targetY, touchSession.display.displayId)) {
                            InputTraceStats.recordTouch("touchMoveAccumulated", targetX, targetY);
                            executor.enqueueTouchEvent(executor.clampScreenX(targetX), executor.clampScreenY(targetY), 1, executor.touchSequence, 0, touchSession.sessionId, touchSession.anchor, false);
                            return;
                        }
                        executor.cancelTouchSession("TOUCH_MOVE_ACCUMULATED_FAILED");
                        return;
                    }
                    dropReason = "touchMoveAccumulatedSourceMismatch";
                }
                InputTraceStats.recordDrop(dropReason, x, y);
                return;
            }
            case 2: {
                int y = this.y;
                executor.flushRelativeMove();
                // Pending relative motion is flushed before this check in every case. The absolute
                // move is then refused while a touch session or the barrier is active.
                if (executor.touchActive || executor.barrierActive) {
                    Logger.debug("InputActionExec 丢弃 absolute move（barrier/touch session 中）: " + x + "," + y);
                    TraceLogger.debug("INPUT", "丢弃绝对移动 reason=barrier/touch x=" + x + " y=" + y);
                    InputTraceStats.recordDrop("enqueueAbsoluteBarrier", x, y);
                    return;
                }
                if (executor.ensureCursorTarget()) {
                    // The clamped values are stored and then posted in CursorMoveTask with the
                    // absolute flag true; TouchMoveTask action 1 posts deltas with false instead.
                    executor.cursorX = executor.clampCursorX(x);
                    executor.cursorY = executor.clampCursorY(y);
                    TraceLogger.debug("INPUT", "执行绝对移动 cursor=" + executor.cursorX + "," + executor.cursorY);
                    InputTraceStats.recordFlushMove(0, 0, executor.cursorX, executor.cursorY);
                    executor.cursorBridge.postToMainThread(new CursorMoveTask(executor, executor.cursorX, executor.cursorY, true));
                    executor.maybeHover();
                    return;
                }
                return;
            }
            case 3: {
                int y = this.y;
                if (executor.isCursorAvailable()) {
                    // The down gets a fresh cursor touch sequence. followTouchArmed is set so that
                    // later action 5 moves and the SessionStateTask action 0 up are accepted.
                    int cursorTouchSeq = executor.nextCursorTouchSeq();
                    executor.followTouchArmed = true;
                    executor.cursorBridge.postToMainThread(new CursorFallbackTouchTask(executor, cursorTouchSeq, 0, x, y));
                    return;
                }
                return;
            }
            case 4: {
                int y = this.y;
                // Hover is injected at clamped coordinates with no session or barrier check.
                executor.injectHover(executor.clampCursorX(x), executor.clampCursorY(y), true);
                return;
            }
            case 5: {
                int y = this.y;
                if (!executor.followTouchArmed) {
                    Logger.warn("InputActionExec cursorTouchMove 时未处于 cursor touch session");
                    return;
                }
                if (executor.isCursorAvailable()) {
                    // The current sequence is reused rather than a new one being taken. It becomes
                    // the value of the LongPressTask, which hands it to consumeCursorTouchMove.
                    int cursorTouchSeq = executor.cursorTouchSeq;
                    boolean postNeeded = false;
                    // Only the latest position is kept; a single task is posted until it is consumed
                    synchronized (executor.cursorLock) {
                        executor.cursorTouchX = x;
                        executor.cursorTouchY = y;
                        executor.cursorMovePending = true;
                        // For example, with moves to (10,10), (20,20) and (30,30) arriving before
                        // the posted task runs, only the first posts a task, and cursorTouchX and
                        // cursorTouchY end at 30,30.
                        if (!executor.cursorMoveFlag) {
                            executor.cursorMoveFlag = true;
                            postNeeded = true;
                        }
                    }
                    if (postNeeded) {
                        executor.cursorBridge.postToMainThread(new LongPressTask(executor, cursorTouchSeq, 1));
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                // For action 6, the y slot holds the new display target and x holds the old one;
                // both are only logged.
                int newTarget = this.y;
                // cursorValid stays false until a SessionStateTask action 7, 8 or 9 sets it again;
                // those are queued by the action 3 task posted below.
                executor.cursorValid = false;
                executor.clearPendingMove();
                try {
                    executor.forceEndTouchSession("DISPLAY_CHANGE");
                } finally {
                    executor.reset();
                    executor.targetCached = false;
                    executor.cachedTarget = null;
                    executor.cursorBridge.getClass();
                    ElbeLorStore.resetTouchState();
                }
                executor.cursorBridge.postToMainThread(new SessionStateTask(executor, 3));
                Logger.info("InputActionExec display target 切换前已清理输入会话 old=" + x + " new=" + newTarget);
                return;
            }
            // Ends a long press: the touch-up is sent to TouchController on its active display,
            // then sent as action 2 with a fresh touch sequence.
            default: {
                int y = this.y;
                executor.getClass();
                try {
                    executor.cursorBridge.getClass();
                    TouchController touchController = TouchController.getInstance();
                    touchController.touchUp(x, y, touchController.activeDisplayId);
                    InputTraceStats.recordTouch("longPressUp", x, y);
                    executor.sendTouch(x, y, 2, executor.nextTouchSequence());
                    return;
                } finally {
                    // Cleared in finally, so a failing touchUp or sendTouch still lifts the
                    // barrier that makes action 2 drop absolute moves.
                    executor.barrierActive = false;
                }
            }
        }
    }
}
