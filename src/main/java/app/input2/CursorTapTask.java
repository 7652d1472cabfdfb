package app.input2;

import com.valvivik.scrcpy.util.Logger;

/**
 * 在当前光标位置点一下（tapHere / 鼠标左键单击），按下时长与收尾策略由调用方给出。
 */
public final class CursorTapTask implements Runnable {
    public final InputActionExecutor executor;
    public final InputSource source;
    public final int durationMs;
    public final DurationPolicy policy;

    public CursorTapTask(InputActionExecutor executor, InputSource source, int durationMs, DurationPolicy policy) {
        this.executor = executor;
        this.source = source;
        this.durationMs = durationMs;
        this.policy = policy;
    }

    @Override
    public final void run() {
        // Pending relative moves are flushed first so the tap lands where the cursor is now.
        executor.flushRelativeMove();
        if (executor.touchActive) {
            Logger.warn("InputActionExec touch session 中忽略 tapHere source=" + source);
            return;
        }
        if (!executor.ensureCursorTarget()) {
            return;
        }
        executor.tap(executor.cursorX, executor.cursorY, durationMs, source, policy);
    }
}
