package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.cursor.CursorManager;

public final class CursorPositionRunnable implements Runnable {
    public final int action;
    public final CursorManager manager;
    public final int posX;
    public final int posY;

    public CursorPositionRunnable(CursorManager cursorManager, int x, int y, int action) {
        this.action = action;
        this.manager = cursorManager;
        this.posX = x;
        this.posY = y;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        CursorManager cursorManager = this.manager;
        int y = this.posY;
        int x = this.posX;
        // Action 0 runs touch-down at (x, y); every other value runs touch-move to (x, y).
        switch (action) {
            case 0:
                CursorHandler.runTouchDown(cursorManager, x, y);
                return;
            default:
                CursorHandler.runTouchMove(cursorManager, x, y);
                return;
        }
    }
}
