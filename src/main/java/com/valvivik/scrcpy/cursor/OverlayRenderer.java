package com.valvivik.scrcpy.cursor;

import com.valvivik.scrcpy.wrappers.DisplayManager;

/**
 * 光标覆盖层渲染器抽象接口
 * 
 * 提供统一的生命周期、定位、显示/隐藏接口。
 */
public interface OverlayRenderer {
    
    /**
     * 创建覆盖层表面
     * 
     * @param width  表面宽度（像素）
     * @param height 表面高度（像素）
     * @param x      初始 X 坐标
     * @param y      初始 Y 坐标
     * @param targetDisplay 目标显示器层栈配置
     * @return true 表示创建成功
     */
    boolean create(int width, int height, int x, int y, DisplayManager.TargetDisplay targetDisplay);
    
    /**
     * 隐藏覆盖层
     */
    void hide();
    
    /**
     * 检查覆盖层是否已创建
     * 
     * @return true 表示已创建并可使用
     */
    boolean isCreated();
    
    /**
     * 移动覆盖层到指定位置
     * 
     * @param x 目标 X 坐标
     * @param y 目标 Y 坐标
     */
    void move(int x, int y);
    
    /**
     * 重绘覆盖层内容
     * 
     * @param drawer 绘制回调，提供 Canvas 和尺寸信息
     */
    void redraw(CursorDrawer drawer);
    
    /**
     * 释放所有资源
     */
    void release();
    
    /**
     * 显示覆盖层
     */
    void show();
}
