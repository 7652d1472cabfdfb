package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 外接鼠标指针加速配置：类型（1 SIMPLE_LINEAR / 2 SCALE_ONLY / 3 FLAT_FALLBACK）、基础倍率、加速曲线与来源。
 */
public final class MouseProfile {
    public final int profileType;
    public final double baseMultiplier;
    public final double lowerSpeed;
    public final double upperSpeed;
    public final double maxMultiplier;
    /** 1 DUMPSYS_INPUT, 2 SAFE_FLAT_FALLBACK */
    public final int source;
    public final String fingerprint;
    public final String reason;

    public MouseProfile(int profileType, double baseMultiplier, double lowerSpeed, double upperSpeed,
            double maxMultiplier, int source, String fingerprint, String reason) {
        this.profileType = profileType;
        this.baseMultiplier = baseMultiplier;
        this.lowerSpeed = lowerSpeed;
        this.upperSpeed = upperSpeed;
        this.maxMultiplier = maxMultiplier;
        this.source = source;
        this.fingerprint = fingerprint;
        this.reason = reason;
    }

    /**
     * 安全的 1:1 回退配置；fingerprint 记录显示 ID 与生成时间。
     */
    public static MouseProfile fallback(int displayId, long timestamp, String reason) {
        return new MouseProfile(3, 1.0, 0.0, 0.0, 1.0, 2, "display=" + displayId + "@" + timestamp, reason);
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
