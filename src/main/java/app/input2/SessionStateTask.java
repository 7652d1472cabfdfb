/*
 * Runnable for the executor's session and display bookkeeping, with the action code choosing the
 * step. Action 0 ends a fallback cursor touch, and action 1 flushes relative motion. Actions 2 and
 * 3 refresh the cursor's screen size and then queue a follow-up task on the executor's Executor;
 * actions 4 to 9 are those follow-ups, and all of them set cursorValid back to true. Actions 2 and
 * 3 differ only in their log text and in which follow-ups they queue.
 */
package app.input2;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.Executor;

public final class SessionStateTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public SessionStateTask(InputActionExecutor session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        switch (this.action) {
            case 0:
                // If the cursor has become unavailable, the touch is disarmed without posting an
                // up. The pending-move flags are cleared under cursorLock, so the next action 5
                // move in MoveActionTask posts a new task.
                if (executor.followTouchArmed) {
                    if (!executor.isCursorAvailable()) {
                        executor.followTouchArmed = false;
                        synchronized (executor.cursorLock) {
                            executor.cursorMovePending = false;
                            executor.cursorMoveFlag = false;
                        }
                        return;
                    }
                    int cursorTouchSeq = executor.nextCursorTouchSeq();
                    executor.followTouchArmed = false;
                    // The up is posted with coordinates 0,0 because CursorFallbackTouchTask
                    // ignores coordinates for action 2 and calls onTouchUp without them.
                    executor.cursorBridge.postToMainThread(new CursorFallbackTouchTask(executor, cursorTouchSeq, 2, 0, 0));
                    return;
                }
                return;
            case 1:
                executor.flushRelativeMove();
                return;
            case 2: {
                ElbeLorStore bridge = executor.cursorBridge;
                Executor inputExecutor = executor.executor;
                // The follow-up depends on the outcome: 4 after a successful refresh, 5 after a
                // logged failure, and 6 if logging itself throws, in which case the logging error
                // is rethrown after 6 is queued. All three clear recoveryPending and set
                // cursorValid.
                try {
                    bridge.getClass();
                    if (ElbeLorStore.isCursorInitialized()) {
                        CursorManager.getInstance().refreshScreenSize();
                    }
                } catch (Throwable error) {
                    try {
                        Logger.error("InputActionExec 刷新目标 Cursor 失败: " + error.getMessage());
                    } catch (Throwable logError) {
                        inputExecutor.execute(new SessionStateTask(executor, 6));
                        throw logError;
                    }
                    inputExecutor.execute(new SessionStateTask(executor, 5));
                    return;
                }
                inputExecutor.execute(new SessionStateTask(executor, 4));
                return;
            }
            // Queued after a display target change by MoveActionTask action 6. It follows the same
            // pattern with follow-ups 7, 8 and 9, which set only cursorValid and leave
            // recoveryPending unchanged.
            case 3: {
                ElbeLorStore bridge = executor.cursorBridge;
                Executor inputExecutor = executor.executor;
                try {
                    bridge.getClass();
                    if (ElbeLorStore.isCursorInitialized()) {
                        CursorManager.getInstance().refreshScreenSize();
                    }
                } catch (Throwable error) {
                    try {
                        Logger.error("InputActionExec resetForDisplayTargetChange 主线程异常: " + error.getMessage());
                    } catch (Throwable logError) {
                        inputExecutor.execute(new SessionStateTask(executor, 9));
                        throw logError;
                    }
                    inputExecutor.execute(new SessionStateTask(executor, 8));
                    return;
                }
                inputExecutor.execute(new SessionStateTask(executor, 7));
                return;
            }
            case 4:
                executor.recoveryPending = false;
                executor.cursorValid = true;
                return;
            case 5:
                executor.recoveryPending = false;
                executor.cursorValid = true;
                return;
            case 6:
                executor.recoveryPending = false;
                executor.cursorValid = true;
                return;
            case 7:
                executor.cursorValid = true;
                return;
            case 8:
                executor.cursorValid = true;
                return;
            default:
                executor.cursorValid = true;
                return;
        }
    }
}
