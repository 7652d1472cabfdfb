/*
 * Draws a cursor as a stroked ring centred in the view, with a filled dot inside it that can be
 * shifted off centre, both in the same purple. Ring radius, stroke width, dot radius and the dot's
 * travel limit all come from a CursorVisualMetrics passed to setMetrics, so they stay zero until
 * that call. setInnerOffset clamps the dot's offset to the travel limit. setScale scales the whole
 * drawing about the view centre when it is drawn.
 */
package com.valvivik.scrcpy.cursor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 自定义光标 View
 * 
 * 一个圆环 + 内部小实心点
 * 实心点可以在圆环内偏移
 */
public class CursorView extends View {

    private static final int RING_COLOR = 0xFF8B5CF6;
    private static final int DOT_COLOR = 0xFF8B5CF6;

    private final Paint ringPaint;
    private final Paint dotPaint;

    private CursorVisualMetrics metrics;
    
    /**
     * Largest distance the dot centre may sit from the view centre. It is zero until setMetrics
     * runs, so any non-zero offset set before then is shrunk to (0,0).
     */
    private float maxOffset;
    
    /**
     * Dot offset in unscaled view pixels relative to the centre; setInnerOffset keeps its length
     * within maxOffset.
     */
    private float innerOffsetX = 0;
    private float innerOffsetY = 0;
    private float outerRadius;
    private float ringStrokeWidth;
    private float innerRadius;
    private float scale = 1.0f;  // 缩放比例
    
    public CursorView(Context context) {
        super(context);
        
        // 外环画笔
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(RING_COLOR);
        
        // 内部实心点画笔
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(DOT_COLOR);
    }

    /**
     * 获取当前的视觉度量
     */
    public CursorVisualMetrics getMetrics() {
        return metrics;
    }
    
    /**
     * 检查内部光标偏移是否激活
     * @return true 如果 innerOffset 不是 (0,0)
     */
    public boolean isOffsetActive() {
        // An exact comparison works here because resetInnerOffset writes literal zeros.
        return innerOffsetX != 0 || innerOffsetY != 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        
        // 应用缩放 - 从中心缩放
        if (scale != 1.0f) {
            // Save and restore happen only for a non-unit scale, so a plain draw skips the canvas
            // state push. Both checks read the same field, so they always pair up.
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
        }
        
        // 绘制外环
        canvas.drawCircle(cx, cy, outerRadius, ringPaint);
        
        // 绘制内部实心点（带偏移）
        float dotX = cx + innerOffsetX;
        // The offset is applied inside the scaled canvas, so at scale 2 a 10 px offset shows as 20
        // px on screen.
        float dotY = cy + innerOffsetY;
        canvas.drawCircle(dotX, dotY, innerRadius, dotPaint);
        
        // 恢复缩放
        if (scale != 1.0f) {
            canvas.restore();
        }
    }

    /**
     * 重置内部光标偏移
     */
    public void resetInnerOffset() {
        innerOffsetX = 0;
        innerOffsetY = 0;
        invalidate();
    }
    
    /**
     * 设置内部光标偏移
     */
    public void setInnerOffset(float offsetX, float offsetY) {
        // 限制偏移范围
        float distance = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        // Scales the vector down to length maxOffset and keeps its direction: with maxOffset 10,
        // (30,40) has distance 50, ratio 0.2 and becomes (6,8), while (6,8) itself passes
        // unchanged. A zero offset never reaches the division.
        if (distance > maxOffset) {
            float ratio = maxOffset / distance;
            offsetX *= ratio;
            offsetY *= ratio;
        }
        this.innerOffsetX = offsetX;
        this.innerOffsetY = offsetY;
        invalidate();
    }
    
    /**
     * 设置视觉度量并触发重绘
     */
    public void setMetrics(CursorVisualMetrics metrics) {
        this.metrics = metrics;
        this.outerRadius = metrics.radius;
        this.ringStrokeWidth = metrics.strokeWidth;
        this.ringPaint.setStrokeWidth(ringStrokeWidth);
        this.innerRadius = metrics.innerRadius;
        this.maxOffset = metrics.maxOffset;
        // Re-clamps the current offset against the new maxOffset, so a smaller halo pulls an
        // existing offset back inside the ring.
        setInnerOffset(innerOffsetX, innerOffsetY);
        invalidate();
    }
    
    /**
     * 设置缩放比例
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }
}
