package fenvira;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

/**
 * Runs on the main thread and does nothing until CursorManager is initialized. Unknown actions are
 * ignored.
 */
public final class CursorTouchStateTask implements Runnable {
    public final int action;
    public final int x, y;

    public CursorTouchStateTask(int action, int x, int y) {
        this.action = action;
        this.x = x; this.y = y;
    }



    @Override
    public final void run() {
        try {
            CursorManager mgr = CursorManager.getInstance();
            if (!mgr.isInitialized()) {return;}
            // action 0=DOWN, 1=MOVE, 2=UP
            switch (action) {
                case 0:
                    mgr.onTouchDown(this.x, this.y);
                    mgr.onPress();
                    break;
                case 1: mgr.onTouchMove(this.x, this.y); break;
                case 2:
                    mgr.onTouchUp();
                    mgr.onRelease();
                    break;
            }
        } catch (Throwable e) {
            // Throwable is caught so an overlay failure cannot propagate into the main Looper.
            Logger.error("InputActionExec updateCursorTouchState 主线程异常(action=" + action + "): " + e.getMessage());
        }
    }
}
