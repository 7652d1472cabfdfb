package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.cursor.CursorManager;

/**
 * 光标触摸入口：CursorRunnable / CursorPositionRunnable 在主线程上调用，映射到 CursorManager 的触摸方法。
 */
public final class CursorHandler {

    private CursorHandler() {
    }

    public static void runTouchDown(CursorManager cursorManager, int x, int y) {
        cursorManager.onTouchDown(x, y);
    }

    public static void runTouchMove(CursorManager cursorManager, int x, int y) {
        cursorManager.onTouchMove(x, y);
    }

    public static void runTouchUp(CursorManager cursorManager) {
        cursorManager.onTouchUp();
    }

    public static void runTapAnimation(CursorManager cursorManager) {
        cursorManager.playTapAnimation();
    }
}
