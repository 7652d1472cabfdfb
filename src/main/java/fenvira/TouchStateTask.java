package fenvira;

import app.control.TouchController;
import com.valvivik.scrcpy.util.Logger;

/**
 * Mode 0 is touchUp and any other mode is touchDown. x/y may be null, and a fallback coordinate is
 * then used.
 */
public final class TouchStateTask implements Runnable {
    public final int mode;
    public final InputActionExecutor executor;
    public final Integer x;
    public final Integer y;

    public TouchStateTask(InputActionExecutor executor, Integer x, Integer y, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0:
                // Unrun interpolation steps are cancelled so no move is injected after the up.
                executor.cancelScheduledTaps();
                if (executor.touchActive) {
                    int rawX, rawY;
                    // For the up point, explicit coordinates are used first, then the last touch
                    // point, then the cursor.
                    if (x != null && y != null) {
                        rawX = x;
                        rawY = y;
                    } else if (executor.touchBaseSet) {
                        rawX = executor.lastTouchX;
                        rawY = executor.lastTouchY;
                    }
                    else {
                        if (!executor.ensureAuthoritativeCursor()) {
                            Logger.warn("InputActionExec touchUp: 坐标缺失且光标未初始化");
                            return;
                        }
                        rawX = executor.cursorX;
                        rawY = executor.cursorY;
                    }
                    // 分别向 input manager 与 screen 坐标系 clamp
                    int absX = InputActionExecutor.clampAbsoluteX(rawX);
                    int absY = InputActionExecutor.clampAbsoluteY(rawY);
                    int screenX = InputActionExecutor.clampScreenX(rawX);
                    int screenY = InputActionExecutor.clampScreenY(rawY);
                    TouchController.getInstance().touchUp(absX, absY);
                    // 向主线程投递抬起状态
                    executor.postCursorTouchState(screenX, screenY, 2);
                    executor.touchActive = false;
                }
                // This is cleared even without a session, so the next delta move re-bases on the
                // cursor.
                executor.touchBaseSet = false;
                return;
            default:
                // Pending deltas are flushed first so the cursor used as the default down point is
                // current.
                executor.flushPendingMove();
                executor.cancelScheduledTaps();
                if (!executor.ensureAuthoritativeCursor()) {
                    return;
                }
                int cx = x != null ? InputActionExecutor.clampCursorX(x) : executor.cursorX;
                int cy = y != null ? InputActionExecutor.clampCursorY(y) : executor.cursorY;
                // This sets the base for accumulated moves (action 1).
                executor.accumulatedX = cx;
                executor.accumulatedY = cy;
                executor.lastTouchX = cx; executor.lastTouchY = cy;
                executor.touchBaseSet = true;
                // Setting touchActive before the injection makes relative moves from other threads
                // drop at once. Both flags are rolled back if touchDown fails, but cursorX/Y keeps
                // cx,cy.
                executor.touchActive = true;
                executor.cursorX = cx;
                executor.cursorY = cy;
                boolean down = TouchController.getInstance().touchDown(cx, cy);
                if (!down) {
                    executor.touchActive = false;
                    executor.touchBaseSet = false;
                    Logger.warn("InputActionExec touchDown 注入失败");
                    return;
                }
                executor.postCursorTouchState(cx, cy, 0);
        }
    }
}
