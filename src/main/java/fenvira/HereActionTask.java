package fenvira;

import com.valvivik.scrcpy.util.Logger;

/**
 * Mode 0 taps and any other mode long-presses at the current cursor, which must be initialized or
 * the action is dropped.
 */
public final class HereActionTask implements Runnable {
    public final InputActionExecutor executor;


    public final int pressDuration;

    public final int mode;

    public HereActionTask(InputActionExecutor e, int pressDuration, int mode) {
        this.mode = mode;
        this.executor = e;
        this.pressDuration = pressDuration;
    }



    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The flush must come before cursorX/Y is read, or relative moves still pending
                // would be left out of the press position.
                executor.flushPendingMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 tapHere");
                    return;
                }
                if (!executor.ensureAuthoritativeCursor()) {
                    return;
                }
                executor.tapAt(executor.cursorX, executor.cursorY, pressDuration);
                return;
            default:
                executor.flushPendingMove();
                if (executor.touchActive) {
                    Logger.warn("InputActionExec touch session 中忽略 longPressHere");
                    return;
                }
                if (!executor.ensureAuthoritativeCursor()) {
                    return;
                }
                executor.longPressAt(executor.cursorX, executor.cursorY, pressDuration);
                return;
        }
    }
}
