package fenvira;

import com.valvivik.scrcpy.util.Logger;

/**
 * Mode 0 is a long press and mode 1 a tap, both at x,y. Any other mode is one interpolation step,
 * and pressDuration then holds its step number, 1 to 5.
 */
public final class DelayedTapTask implements Runnable {
    public final InputActionExecutor executor;
    public final int x, y;
    public final int mode;
    public final int pressDuration;


    public DelayedTapTask(InputActionExecutor executor, int x, int y, int pressDuration, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.x = x;
        this.y = y;
        this.pressDuration = pressDuration;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The flush keeps queued relative moves ahead of the press, in the order they were
                // received.
                executor.flushPendingMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 longPressAt");
                    return;
                }
                executor.longPressAt(InputActionExecutor.clampCursorX(x), InputActionExecutor.clampCursorY(y), pressDuration);
                return;
            case 1:
                executor.flushPendingMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 tapAt");
                    return;
                }
                executor.tapAt(InputActionExecutor.clampCursorX(x), InputActionExecutor.clampCursorY(y), pressDuration);
                return;
            default:
                executor.touchMoveAbsolute(x, y);
                // This clears the slot so cancelScheduledTaps skips a step that has already run.
                executor.scheduledTaps[pressDuration - 1] = null; // 该步已执行，清除对应的调度槽位
        }
    }
}
