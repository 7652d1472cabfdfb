package capture;

/**
 * A capture size scaled to the encoder's limits, with the physical size it was scaled from.
 */
public final class ScaledSize {
    public final int width;
    public final int height;
    public final int physicalWidth;
    public final int physicalHeight;

    public ScaledSize(int width, int height, int physicalWidth, int physicalHeight) {
        this.width = width;
        this.height = height;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
    }
}
