package app.input2;

/**
 * 某一时刻目标显示屏的 id、尺寸与旋转；signature 用于日志比对。
 */
public final class DisplaySnapshot {
    public final int displayId;
    public final int width;
    public final int height;
    public final int rotation;
    public final String signature;

    public DisplaySnapshot(int displayId, int width, int height, int rotation) {
        this.displayId = displayId;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.signature = displayId + ":" + width + "x" + height + "@" + rotation;
    }
}
