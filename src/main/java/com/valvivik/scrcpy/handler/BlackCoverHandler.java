package com.valvivik.scrcpy.handler;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceControl;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import org.json.JSONObject;

/**
 * showBlackCover / hideBlackCover: an opaque black layer just below the top of the target
 * display's layer stack, so the panel shows black while capture and the cursor layer go on.
 */
public final class BlackCoverHandler implements MessageHandler {
    public static final String[] TYPES = {"showBlackCover", "hideBlackCover"};
    private static final String TAG = "BlackCoverHandler";
    private static SurfaceControl cover;

    @Override
    public void handle(MessageContext ctx) {
        try {
            boolean show = "showBlackCover".equals(ctx.type);
            if (show) {
                runShowBlackCover();
            } else {
                runHideBlackCover();
            }
            JSONObject data = new JSONObject();
            data.put("visible", isShowing());
            if (show && !isShowing()) {
                ctx.replyError("BLACK_COVER_FAILED", "黑屏遮罩显示失败");
                return;
            }
            ctx.replySuccess(data);
        } catch (Exception e) {
            Logger.error(TAG + " 处理 " + ctx.type + " 失败: " + e.getMessage());
            ctx.replyError("BLACK_COVER_FAILED", String.valueOf(e.getMessage()));
        }
    }

    public static synchronized boolean isShowing() {
        return cover != null;
    }

    public static synchronized void runShowBlackCover() {
        if (cover != null) {
            return;
        }
        Surface surface = null;
        try {
            DisplayManager displayManager = DisplayManager.getInstance();
            ScreenInfo screen = displayManager == null ? null : displayManager.getFlyingMouseScreenInfo();
            int width = screen == null ? 1920 : Math.max(1, screen.width);
            int height = screen == null ? 1080 : Math.max(1, screen.height);
            int layerStack = displayManager == null ? 0 : displayManager.getFlyingMouseTargetLayerStack();
            SurfaceControl control = new SurfaceControl.Builder()
                    .setName("ValvivikBlackCover")
                    .setBufferSize(width, height)
                    .setFormat(PixelFormat.OPAQUE)
                    .build();
            surface = new Surface(control);
            Canvas canvas = surface.lockCanvas(null);
            try {
                canvas.drawColor(Color.BLACK);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
            new SurfaceControl.Transaction()
                    .setLayerStack(control, layerStack)
                    .setLayer(control, Integer.MAX_VALUE - 1)
                    .show(control)
                    .apply();
            cover = control;
            Logger.info(TAG + " 黑屏遮罩已显示 " + width + "x" + height + " layerStack=" + layerStack);
        } catch (Throwable e) {
            Logger.warn(TAG + " 黑屏遮罩显示失败: " + e.getMessage());
        } finally {
            if (surface != null) {
                surface.release();
            }
        }
    }

    public static synchronized void runHideBlackCover() {
        SurfaceControl control = cover;
        cover = null;
        if (control == null) {
            return;
        }
        try {
            new SurfaceControl.Transaction().remove(control).apply();
            Logger.info(TAG + " 黑屏遮罩已移除");
        } catch (Throwable e) {
            Logger.warn(TAG + " 黑屏遮罩移除失败: " + e.getMessage());
            control.release();
        }
    }
}
