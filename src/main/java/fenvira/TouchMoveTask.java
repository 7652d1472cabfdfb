package fenvira;

import android.os.SystemClock;

import app.control.TouchController;
import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.TimeUnit;

/** 执行器线程上的 touch/hover 动作：0/1/4 touch move，2/3 光标与 hover 移动，5/6 tap 与长按的延迟抬起及 barrier 解除 */
public final class TouchMoveTask implements Runnable {
    /**
     * Runs on the executor thread. Action 0 moves to x,y, 1 moves to x,y offset from the touchDown
     * point, 4 moves by the delta x,y, 2 sets the cursor, 3 forces a hover, and 5 or any other
     * value injects touchUp and releases the barrier.
     */
    public final int x, y;
    public final InputActionExecutor executor;
    public final int action;

    public TouchMoveTask(InputActionExecutor e, int x, int y, int action) {
        this.action = action;
        this.executor = e;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 : {
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(absolute) 时未处于 touch session");
                    return;
                }
                executor.touchMoveAbsolute(x, y);
            }
                return;
            case 1 : {
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(accumulated) 时未处于 touch session");
                    return;
                }
                // x,y are offsets from the touchDown point stored in accumulatedX/Y. Example: down
                // at (100,200) with x=30, y=-10 moves to (130,190).
                executor.touchMoveAbsolute(x + executor.accumulatedX, y + executor.accumulatedY);
            }
                return;
            case 2 : {
                // Pending relative deltas are applied first, so they cannot land after this
                // absolute position and shift it.
                executor.flushPendingMove();
                if (executor.touchActive || executor.barrierActive) {
                    Logger.debug("InputActionExec 丢弃 absolute move（barrier/touch session 中）: " + x
                            + "," + y);
                    return;
                }
                if (!executor.ensureAuthoritativeCursor()) {
                    return;
                }
                executor.cursorX = InputActionExecutor.clampCursorX(x);
                executor.cursorY = InputActionExecutor.clampCursorY(y);
                // The overlay gets every position, but hover injection is throttled to one per
                // 16ms.
                executor.handler.post(new CursorMoveTask(executor.cursorX, executor.cursorY, true));
                if (SystemClock.uptimeMillis() - executor.lastHoverTime >= 16) {
                    executor.hoverMove(executor.cursorX, executor.cursorY, false);
                }
            }
                return;
            // This always injects, skipping the throttle, and leaves cursorX/Y unchanged.
            case 3 : executor.hoverMove(InputActionExecutor.clampCursorX(x), InputActionExecutor.clampCursorY(y), true);
                return;
            case 4 : {
                if (!executor.touchActive) {
                    Logger.warn("InputActionExec touchMove(delta) 时未处于 touch session");
                    return;
                }

                if (!executor.touchBaseSet) {
                    // 兜底：没先收到 touchDown 的 touchMove，用当前光标初始化基准点
                    if (!executor.ensureAuthoritativeCursor()) {
                        return;
                    }
                    executor.lastTouchX = executor.cursorX;
                    executor.lastTouchY = executor.cursorY;
                    executor.touchBaseSet = true;
                    Logger.warn("InputActionExec touchMove(delta) 未先收到 touchDown，已用当前光标初始化");
                }

                if (x == 0 && y == 0) {
                    // This returns before cancelScheduledTaps, so an interpolation already in
                    // flight keeps running.
                    return; // 无位移，跳过
                }

                // The unrun steps of an earlier delta are dropped. The new delta starts from the
                // last injected point in lastTouchX/Y.
                executor.cancelScheduledTaps();

                // 将位移拆成 5 步，每 2ms 注入一步
                int sx = executor.lastTouchX;
                int sy = executor.lastTouchY;
                for (int i = 0; i < 5; i++) {
                    int step = i + 1;
                    // Integer division makes the last step land exactly on sx+x. Example: sx=100,
                    // x=12 gives 102, 104, 107, 109, 112 at 0, 2, 4, 6 and 8ms.
                    int tx = sx + x * step / 5;
                    int ty = sy + y * step / 5;
                    // Mode 2 takes the interpolation branch, and step (1 to 5) travels in the
                    // pressDuration slot as the scheduledTaps index plus one.
                    executor.scheduledTaps[i] = executor.executor.schedule(new DelayedTapTask(executor, tx, ty,
                                    step, 2), i * 2L, TimeUnit.MILLISECONDS);
                }
            }
                return;
            case 5 : {
                // The finally block releases the barrier even if touchUp throws, so later taps are
                // not blocked for good.
                try {
                    TouchController.getInstance().touchUp(x, y);
                    executor.postCursorTouchState(x, y, 2);
                } finally {
                    executor.barrierActive = false;
                }
            }
                return;
            default : {
                try {
                    TouchController.getInstance().touchUp(x, y);
                    executor.postCursorTouchState(x, y, 2);
                } finally {
                    executor.barrierActive = false;
                }
            }
                return;
        }
    }
}
