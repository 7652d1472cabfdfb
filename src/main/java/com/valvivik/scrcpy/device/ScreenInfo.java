/*
 * Holds one display's size, orientation, identifiers and density in public mutable fields. The two
 * density fields are transient, so serializers that honour that modifier leave them out.
 */
package com.valvivik.scrcpy.device;

/**
 * 屏幕信息
 */
public class ScreenInfo {

    // ===========================================
    // 1. 序列化字段
    // ===========================================
    public int width;
    public int height;
    public boolean landscape;  // 方向（横屏/竖屏）
    public int displayId;
    public int layerStack;
    public int rotation;
    public int displayType;
    public String displayName;

    // ===========================================
    // 2. 内部使用字段（transient，不序列化）
    // ===========================================
    transient public float densityScale = 1.0f;  // 密度缩放因子（如 1.5x, 2.0x, 3.0x）
    transient public int densityDpi = 160;       // 系统 DPI（如 120/160/240/320/480）

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
        // Orientation comes from the size, and a square screen counts as landscape: 1080x1080
        // gives true, while 1080x2400 gives false.
        this.landscape = width >= height;
    }
    
    public ScreenInfo(int width, int height, boolean landscape) {
        this.width = width;
        this.height = height;
        this.landscape = landscape;
    }
    
    public ScreenInfo(int width, int height, boolean landscape, float densityScale) {
        this.width = width;
        this.height = height;
        this.landscape = landscape;
        this.densityScale = densityScale;
        // DPI is derived from the 160 baseline and truncated: a scale of 2.75 gives 440, and 1.33
        // gives 212.
        this.densityDpi = (int) (densityScale * 160);
    }
    
    public ScreenInfo(int width, int height, boolean landscape, float densityScale, int densityDpi) {
        this.width = width;
        this.height = height;
        this.landscape = landscape;
        this.densityScale = densityScale;
        // Scale and DPI are stored as given, with no check that one matches the other.
        this.densityDpi = densityDpi;
    }
}
