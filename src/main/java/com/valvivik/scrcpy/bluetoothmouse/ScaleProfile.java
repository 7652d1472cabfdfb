package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 从 dumpsys input 读出的一组指针速度参数：scale、低/高速阈值与加速倍率。
 */
public final class ScaleProfile {
    public final double scale;
    public final double lowThreshold;
    public final double highThreshold;
    public final double acceleration;

    public ScaleProfile(double scale, double lowThreshold, double highThreshold, double acceleration) {
        this.scale = scale;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.acceleration = acceleration;
    }
}
