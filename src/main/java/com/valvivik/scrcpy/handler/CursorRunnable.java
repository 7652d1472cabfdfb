package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.cursor.CursorManager;

public final class CursorRunnable implements Runnable {
    public final int action;
    public final CursorManager manager;

    public CursorRunnable(CursorManager cursorManager, int action) {
        this.action = action;
        this.manager = cursorManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        CursorManager cursorManager = this.manager;
        // Action 0 runs the touch-up; every other value runs the tap animation.
        switch (action) {
            case 0:
                CursorHandler.runTouchUp(cursorManager);
                return;
            default:
                CursorHandler.runTapAnimation(cursorManager);
                return;
        }
    }
}
