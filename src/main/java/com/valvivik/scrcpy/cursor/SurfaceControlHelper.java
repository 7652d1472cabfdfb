/*
 * Static wrappers around SurfaceControl that create builders, transactions and Surfaces, set a
 * builder's name and pixel format, and queue layer and alpha changes on a transaction. The builder
 * helpers return the builder they receive, so their calls can be chained. The transaction helpers
 * only record a change for one SurfaceControl, and nothing shows on screen until the caller
 * applies that transaction.
 */
package com.valvivik.scrcpy.cursor;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * SurfaceControl 相关操作的静态辅助方法
 */
public abstract class SurfaceControlHelper {

    // ---- 对象创建 ----
    public static SurfaceControl.Builder newSurfaceControlBuilder() { return new SurfaceControl.Builder(); }
    public static SurfaceControl.Transaction newTransaction() { return new SurfaceControl.Transaction(); }
    public static Surface createSurface(SurfaceControl control) { return new Surface(control); }

    // ---- Builder 链式调用 ----
    public static SurfaceControl.Builder setBlackCoverName(SurfaceControl.Builder builder) {
        // Returns the same builder it was given, so a call to one of the format setters below can
        // follow directly.
        return builder.setName("PineconeBlackCover");
    }
    public static SurfaceControl.Builder setFormatOpaque(SurfaceControl.Builder builder) {
        // OPAQUE declares that the buffer has no usable alpha, while TRANSLUCENT keeps per-pixel
        // alpha for content that needs to blend.
        return builder.setFormat(PixelFormat.OPAQUE);
    }
    public static SurfaceControl.Builder setFormatTranslucent(SurfaceControl.Builder builder) {
        return builder.setFormat(PixelFormat.TRANSLUCENT);
    }

    // ---- 图层 ----
    public static void setLayerNearTop(SurfaceControl.Transaction tx, SurfaceControl sc) {
        // 2147483646 is one below Integer.MAX_VALUE, so a sibling surface given setLayerMax still
        // stacks above this one.
        tx.setLayer(sc, 2147483646);
    }
    public static void setLayerMax(SurfaceControl.Transaction tx, SurfaceControl sc) {
        tx.setLayer(sc, Integer.MAX_VALUE);
    }

    // ---- 透明度 ----
    public static void setAlphaOpaque(SurfaceControl.Transaction tx, SurfaceControl sc) {
        tx.setAlpha(sc, 1f);
    }
    public static void setAlphaTransparent(SurfaceControl.Transaction tx, SurfaceControl sc) {
        // Alpha 0 hides the surface's content but keeps the surface in the hierarchy, so
        // setAlphaOpaque can make it visible again.
        tx.setAlpha(sc, 0f);
    }
    public static void noOpFirst() { /* 空操作 */ }
    public static void noOpSecond() { /* 空操作 */ }
}
