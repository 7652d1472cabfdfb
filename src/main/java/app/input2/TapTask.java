/*
 * Runnable for a long press (action 0) or a tap (any other action) at explicit coordinates. Both
 * are clamped to the cursor range and skipped with a warning while a touch session is active.
 * Pending relative motion is flushed first in either case.
 */
package app.input2;

import com.valvivik.scrcpy.util.Logger;

public final class TapTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public final int x;

    public final int y;

    public final int duration;

    public TapTask(InputActionExecutor session, int x, int y, int duration, int action) {
        this.action = action;
        this.session = session;
        this.x = x;
        this.y = y;
        this.duration = duration;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        int x = this.x;
        int y = this.y;
        int duration = this.duration;
        switch (this.action) {
            case 0:
                executor.flushRelativeMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 longPressAt");
                    return;
                } else {
                    // Unlike LongPressTask action 0, no cursor target check is made; the given
                    // point is used directly after clamping.
                    executor.longPress(executor.clampCursorX(x), executor.clampCursorY(y), duration);
                    return;
                }
            default:
                executor.flushRelativeMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 tapAt");
                    return;
                } else {
                    // Taps from here are tagged REMOTE_PROTOCOL and keep the requested duration
                    // through KEEP_DURATION.
                    executor.tap(executor.clampCursorX(x), executor.clampCursorY(y), duration, InputSource.REMOTE_PROTOCOL, DurationPolicy.KEEP_DURATION);
                    return;
                }
        }
    }
}
