/*
 * Runs one scheduled touch step, but only while the executor's touch is active and its session id
 * equals the token captured at scheduling. A step left from an ended or replaced session therefore
 * does nothing. On success it clears its own entry in the executor's scheduled futures, and on
 * failure it cancels the whole touch session.
 */
package app.input2;

/** Moves the active touch to the given coordinates while its session is still current. */
public final class TouchMoveStepTask implements Runnable {
    public final InputActionExecutor executor;
    public final long token;
    public final int pointerX;
    public final int pointerY;
    public final TouchSession touch;
    public final int slot;

    public TouchMoveStepTask(
            InputActionExecutor executor,
            long token,
            int pointerX,
            int pointerY,
            TouchSession touch,
            int slot) {
        this.executor = executor;
        this.token = token;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.touch = touch;
        this.slot = slot;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.executor;
        long token = this.token;
        TouchSession session = executor.session;
        boolean active = executor.touchActive && session != null && session.sessionId == token;
        if (active) {
            if (!executor.touchDownAt(pointerX, pointerY, touch.display.displayId)) {
                executor.cancelTouchSession("TOUCH_MOVE_FAILED");
            } else {
                // slot is 1-based, so slot 1 clears index 0, and slot must be at least 1.
                executor.scheduledFutures[slot - 1] = null;
            }
        }
    }
}
