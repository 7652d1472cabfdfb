package app.input2;

public final class CursorAnchor {

    public final int displayWidth;
    public final int displayHeight;

    public int cursorX;
    public int anchorX;

    public int cursorY;
    public int anchorY;

    public CursorAnchor(int startX, int startY, int width, int height) {
        // Positive sizes guarantee length - 1 is at least 0 in clampToRange.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid display size");
        }

        this.displayWidth = width;
        this.displayHeight = height;

        this.anchorX = clampToRange(width, startX);
        this.cursorX = anchorX;

        this.anchorY = clampToRange(height, startY);
        this.cursorY = anchorY;
    }

    public static int clampToRange(int length, long value) {
        // Long arithmetic avoids int overflow. For example, length 1080 gives 1079 for 2000 and 0
        // for -5.
        long clamped = Math.min(value, length - 1L);
        clamped = Math.max(0L, clamped);
        return (int) clamped;
    }
}
