package com.valvivik.scrcpy.cursor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * 光标绘制器：保存度量、缩放与内点偏移，在给定画布上绘制圆环 + 内部实心点（与 CursorView 同一画法）。
 */
public class CursorDrawer {

    private static final int RING_COLOR = 0xFF8B5CF6;
    private static final int DOT_COLOR = 0xFF8B5CF6;

    private final Paint ringPaint;
    private final Paint dotPaint;

    private CursorVisualMetrics metrics;
    private float maxOffset;
    private float innerOffsetX = 0;
    private float innerOffsetY = 0;
    private float outerRadius;
    private float innerRadius;
    private float scale = 1.0f;

    public CursorDrawer() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(RING_COLOR);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(DOT_COLOR);
    }

    public CursorVisualMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(CursorVisualMetrics metrics) {
        this.metrics = metrics;
        this.outerRadius = metrics.radius;
        this.ringPaint.setStrokeWidth(metrics.strokeWidth);
        this.innerRadius = metrics.innerRadius;
        this.maxOffset = metrics.maxOffset;
        setInnerOffset(innerOffsetX, innerOffsetY);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setInnerOffset(float offsetX, float offsetY) {
        float distance = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        if (distance > maxOffset) {
            float ratio = maxOffset / distance;
            offsetX *= ratio;
            offsetY *= ratio;
        }
        this.innerOffsetX = offsetX;
        this.innerOffsetY = offsetY;
    }

    public void resetInnerOffset() {
        innerOffsetX = 0;
        innerOffsetY = 0;
    }

    /**
     * 在 width x height 的画布上居中绘制光标；先清空画布（Surface 缓冲区会保留上一帧）。
     */
    public void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        float cx = width / 2f;
        float cy = height / 2f;

        if (scale != 1.0f) {
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
        }

        canvas.drawCircle(cx, cy, outerRadius, ringPaint);
        canvas.drawCircle(cx + innerOffsetX, cy + innerOffsetY, innerRadius, dotPaint);

        if (scale != 1.0f) {
            canvas.restore();
        }
    }
}
