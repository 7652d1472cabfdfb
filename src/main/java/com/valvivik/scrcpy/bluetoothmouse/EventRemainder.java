package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 每个输入源的运动状态：速度估计历史、事件时间基准、累计位置、亚像素余数与最近一次送出的位移。
 */
public final class EventRemainder {
    public final MotionVelocityEstimator xTracker = new MotionVelocityEstimator();
    public int lastEventTime;
    public long lastEventNanos;
    public long accumulatedX;
    public long accumulatedY;
    public double remainderX;
    public double remainderY;
    public final TimestampPair lastDelta = new TimestampPair();
}
