/*
 * Static helpers that chain onto SurfaceControl.Builder calls to pick a pixel format and a fixed
 * name, wrap a built control in a Surface, and raise it through a transaction's layer.
 */
package com.valvivik.scrcpy.cursor;

import android.view.Surface;
import android.view.SurfaceControl;

/**
 * SurfaceControl API 封装辅助类。
 * 提供 SurfaceControl 构建、Layer 设置、格式设置等操作。
 */
public abstract class SurfaceHelper {

    @SuppressWarnings("unused")
    public static void prepare() {
    }

    @SuppressWarnings("unused")
    public static void release() {
    }

    public static SurfaceControl.Builder newBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Builder setTranslucentFormat(SurfaceControl.Builder builder) {
        // Returns the builder so format and name calls can be chained before build.
        return builder.setFormat(android.graphics.PixelFormat.TRANSLUCENT);
    }

    public static SurfaceControl.Builder setOpaqueFormat(SurfaceControl.Builder builder) {
        return builder.setFormat(android.graphics.PixelFormat.OPAQUE);
    }

    public static SurfaceControl.Builder setCoverName(SurfaceControl.Builder builder) {
        return builder.setName("ValvivikBlackCover");
    }

    public static Surface toSurface(SurfaceControl sc) {
        return new Surface(sc);
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    /** 次顶层 Layer */
    public static void setNearTopLayer(SurfaceControl.Transaction t, SurfaceControl sc) {
        // One below setTopLayer's value, so a surface given the top layer stays above this one;
        // nothing changes until the transaction is applied.
        t.setLayer(sc, Integer.MAX_VALUE - 1);
    }

    /** 最顶层 Layer */
    public static void setTopLayer(SurfaceControl.Transaction t, SurfaceControl sc) {
        // The highest possible int layer.
        t.setLayer(sc, Integer.MAX_VALUE);
    }
}
