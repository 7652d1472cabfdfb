/*
 * Runnable that applies a fallback cursor touch to CursorManager. MoveActionTask action 3 creates
 * it as a down at x,y, and SessionStateTask action 0 creates it as an up. It keeps the cursor
 * touch sequence number it was built with and does nothing once the executor's cursorTouchSeq no
 * longer matches. This way, a down or up from an earlier cursor touch session never reaches the
 * cursor.
 */
package app.input2;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

public final class CursorFallbackTouchTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public final int sessionId;

    public final int x;

    public final int y;

    public CursorFallbackTouchTask(InputActionExecutor session, int sessionId, int action, int x, int y) {
        this.session = session;
        this.sessionId = sessionId;
        this.action = action;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        int sessionId = this.sessionId;
        int action = this.action;
        int x = this.x;
        int y = this.y;
        // Runs before the try block, so a null session throws NullPointerException here instead of
        // being caught and logged below.
        executor.getClass();
        try {
            // Stale tasks from an older cursor touch session are ignored
            if (executor.cursorTouchSeq != sessionId) {
                return;
            }
            executor.cursorBridge.getClass();
            if (ElbeLorStore.isCursorInitialized()) {
                // Only action 0 (down at x,y) and action 2 (up, coordinates unused) reach
                // CursorManager. Any other action returns quietly, and so does every action while
                // the cursor is not initialized.
                if (action == 0) {
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onTouchDown(x, y, false, 0);
                } else {
                    if (action != 2) {
                        return;
                    }
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onTouchUp();
                }
            }
        } catch (Throwable error) {
            Logger.error("InputActionExec updateCursorFallbackTouchState 主线程异常(action=" + action + "): " + error.getMessage());
        }
    }
}
