/*
 * Runs when a touch timeout fires and picks one of three outcomes from the executor's current
 * state. The active session is checked first, by display and controller token. The pending tap is
 * considered only when that check fails, and it is matched by the same display and token. A
 * callback that matches neither, such as a late one from an earlier gesture, only writes a debug
 * log.
 */
package app.input2;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.Future;

/** 触控超时回调：仍匹配当前会话时取消手势，匹配挂起点击时补发触控事件，否则忽略。 */
public final class TouchTimeoutTask implements Runnable {
    public final InputActionExecutor executor;
    public final int pointerX;
    public final int pointerY;
    public final int displayId;
    public final long controllerToken;

    public TouchTimeoutTask(
            InputActionExecutor executor,
            int pointerX,
            int pointerY,
            int displayId,
            long controllerToken) {
        this.executor = executor;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.displayId = displayId;
        this.controllerToken = controllerToken;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.executor;
        int x = this.pointerX;
        int y = this.pointerY;
        int displayId = this.displayId;
        long controllerToken = this.controllerToken;
        TouchSession session = executor.session;
        if (session != null && session.display.displayId == displayId && session.controllerToken == controllerToken) {
            // 更新最后坐标并取消当前手势
            executor.touchX = x;
            executor.touchY = y;
            executor.cancelTouchSession("TOUCH_TIMEOUT");
        } else {
            PendingTap tap = executor.pendingTap;
            if (tap != null && tap.displayId == displayId && tap.token == controllerToken) {
                // 取消挂起点击的定时抬起任务，并在其坐标补发触控事件
                Future timeoutFuture = tap.future;
                if (timeoutFuture != null) {
                    // cancel(false) does not interrupt the release task if it is already running.
                    timeoutFuture.cancel(false);
                }
                // Clearing the tap before sending means a later timeout with the same token can no
                // longer match it.
                executor.pendingTap = null;
                executor.barrierActive = false;
                int s = executor.nextTouchSequence();
                executor.sendTouch(tap.x, tap.y, 2, s);
            } else {
            Logger.debug("InputActionExec 忽略迟到触控超时回调 displayId=" + displayId
                + " controllerToken=" + controllerToken);
            }
        }
    }
}
