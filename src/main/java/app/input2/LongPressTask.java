/*
 * Runnable with two roles picked by action. Action 0 long-presses at the current cursor position
 * for the given duration, unless a touch session is active or no cursor target can be set up.
 * Every other action passes the value to consumeCursorTouchMove; MoveActionTask action 5 posts it
 * with the cursor touch sequence as that value.
 */
package app.input2;

import com.valvivik.scrcpy.util.Logger;

public final class LongPressTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public final int duration;

    public LongPressTask(InputActionExecutor session, int duration, int action) {
        this.action = action;
        this.session = session;
        this.duration = duration;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        int value = this.duration;
        switch (this.action) {
            case 0:
                // Pending relative motion is flushed before the session check and before cursorX
                // and cursorY are read.
                executor.flushRelativeMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 longPressHere");
                    return;
                } else {
                    // When no cursor target can be set up, the long press is skipped with no
                    // warning.
                    if (executor.ensureCursorTarget()) {
                        executor.longPress(executor.cursorX, executor.cursorY, value);
                        return;
                    }
                    return;
                }
            case 1:
                executor.consumeCursorTouchMove(value);
                return;
            default:
                executor.consumeCursorTouchMove(value);
                return;
        }
    }
}
