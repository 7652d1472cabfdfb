package fenvira;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

/**
 * Runs on the main thread and only mirrors the overlay. The executor has already updated cursorX/Y
 * before posting.
 */
public final class CursorMoveTask implements Runnable {
    public final int x, y;

    /** true：x/y 为绝对坐标；false：x/y 为位移 */
    public final boolean absolute;

    public CursorMoveTask(int x, int y, boolean absolute) {
        this.x = x; this.y = y;
        this.absolute = absolute;
    }



    @Override
    public final void run() {
        try {
            CursorManager mgr = CursorManager.getInstance();
            if (!mgr.isInitialized()) {
                Logger.warn("InputActionExec postCursorMove: 光标未初始化");
                return;
            }
            mgr.move(this.x, this.y, absolute);
        } catch (Throwable e) {
            Logger.error("InputActionExec postCursorMove 主线程异常: " + e.getMessage());
        }
    }
}
