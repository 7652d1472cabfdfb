/*
 * Carries one cursor move, fixed at construction, and applies it when run. It reads the executor's
 * cursor bridge and calls the shared CursorManager only once the cursor is initialized.
 */
package app.input2;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

public final class CursorMoveTask implements Runnable {
    public final InputActionExecutor executor;
    public final int x;
    public final int y;
    public final boolean relative;

    public CursorMoveTask(InputActionExecutor executor, int x, int y, boolean relative) {
        this.executor = executor;
        this.x = x;
        this.y = y;
        this.relative = relative;
    }

    @Override
    public final void run() {
        int x = this.x;
        int y = this.y;
        boolean relative = this.relative;
        ElbeLorStore bridge = executor.cursorBridge;
        try {
            // An uninitialized cursor only logs a warning, so the move is dropped, not queued.
            if (!bridge.isCursorInitialized()) {
                Logger.warn("InputActionExec postCursorMove: 光标未初始化");
            } else {
                CursorManager.getInstance().move(x, y, relative);
            }
        } catch (Throwable e) {
            Logger.error("InputActionExec postCursorMove 主线程异常: " + e.getMessage());
        }
    }
}
