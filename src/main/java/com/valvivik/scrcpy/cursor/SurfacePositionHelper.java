package com.valvivik.scrcpy.cursor;

import android.view.SurfaceControl;

/**
 * Surface 位置操作辅助类
 */
public abstract class SurfacePositionHelper {

    /**
     * 重置 Surface 位置到 (0, 0) 原点。
     */
    public static void resetPosition(SurfaceControl.Transaction tx, SurfaceControl surface) {
        // Position is relative to the parent surface, and it applies only when tx is applied.
        tx.setPosition(surface, 0f, 0f);
    }

    /**
     * 设置 Surface 到指定的 (x, y) 位置。
     */
    public static void setPosition(SurfaceControl.Transaction tx, SurfaceControl surface, float x, float y) {
        tx.setPosition(surface, x, y);
    }
}
