package com.valvivik.scrcpy.handler;

import app.input.TouchController;
import app.input2.CursorAnchor;
import app.input2.DisplaySnapshot;
import app.input2.InputActionExecutor;
import app.input2.InputSource;
import app.input2.PointerAnchor;
import app.input2.TouchSession;
import app.tracestats.InputTraceStats;
import app.util.GatewayUtils;
import com.valvivik.scrcpy.util.Logger;

/**
 * 开始一次触控会话：在给定点（缺省为当前光标）按下，记录会话；FOLLOW_TOUCH 时建立跟随锚点。
 */
public final class TouchDownTask implements Runnable {
    public final InputActionExecutor executor;
    public final InputSource source;
    public final PointerAnchor mode;
    public final Integer x;
    public final Integer y;

    public TouchDownTask(InputActionExecutor executor, InputSource source, PointerAnchor mode, Integer x, Integer y) {
        this.executor = executor;
        this.source = source;
        this.mode = mode;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.executor;
        // Pending deltas are flushed first so the cursor used as the default down point is current.
        executor.flushRelativeMove();
        int state = executor.computeInputState(source);
        if (state == 2) {
            executor.onSourceReleased(source);
        } else if (state != 1) {
            Logger.warn("InputActionExec touchDown 被输入 barrier 阻止 source=" + source
                    + " activeSource=" + executor.describeSession() + " reason=" + GatewayUtils.barrierName(state));
            InputTraceStats.recordDrop("touchDownBarrier", x != null ? x : 0, y != null ? y : 0);
            return;
        }
        executor.cancelScheduledTasks();
        if (!executor.ensureCursorTarget()) {
            Logger.warn("InputActionExec touchDown 无有效目标 Display");
            return;
        }
        DisplaySnapshot target = executor.cachedTarget;
        int cx = x != null ? executor.clampCursorX(x) : executor.cursorX;
        int cy = y != null ? executor.clampCursorY(y) : executor.cursorY;
        CursorAnchor anchor = null;
        if (mode == PointerAnchor.FOLLOW_TOUCH) {
            // The follow anchor keeps the point strictly inside the target display.
            anchor = new CursorAnchor(cx, cy, target.width, target.height);
            cx = anchor.cursorX;
            cy = anchor.cursorY;
        }
        // touchActive is raised before the injection so relative moves from other threads drop at
        // once; it is rolled back if the down fails.
        executor.touchActive = true;
        TouchController controller = TouchController.getInstance();
        if (!controller.touchDown(cx, cy, target.displayId)) {
            executor.touchActive = false;
            Logger.warn("InputActionExec touchDown 注入失败 source=" + source + " displayId=" + target.displayId);
            return;
        }
        executor.pendingPointerX = cx;
        executor.pendingPointerY = cy;
        executor.touchX = cx;
        executor.touchY = cy;
        executor.cursorX = cx;
        executor.cursorY = cy;
        executor.cursorInitialized = true;
        executor.followState = anchor;
        int seq = executor.nextTouchSequence();
        long sessionId = executor.tapSequence++;
        executor.session = new TouchSession(source, sessionId, mode, target, seq, controller.sequence);
        InputTraceStats.recordTouch("touchDown", cx, cy);
        executor.enqueueTouchEvent(cx, cy, 0, seq, 0, sessionId, mode, false);
    }
}
