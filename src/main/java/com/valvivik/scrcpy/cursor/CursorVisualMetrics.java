/*
 * Turns screen size, display density and a user halo scale into immutable pixel sizes for the
 * cursor. resolve clamps the halo scale, derives a screen scale from the short side relative to
 * 1080, and multiplies density-based base sizes by both. It clamps the resulting radius and
 * stroke, then sizes an even-sided square overlay around them. The private constructor derives the
 * dot radius and the dot's travel limit from the radius and stroke.
 */
package com.valvivik.scrcpy.cursor;

public final class CursorVisualMetrics {
    private static final float MIN_RADIUS_PX = 12f;
    private static final float MAX_RADIUS_PX = 96f;
    private static final float MIN_STROKE_PX = 2f;
    private static final float MAX_STROKE_PX = 8f;
    private static final int MIN_OVERLAY_SIZE_PX = 48;
    private static final int MAX_OVERLAY_SIZE_PX = 360;
    private static final float MIN_SCREEN_SCALE = 0.75f;
    private static final float MAX_SCREEN_SCALE = 2f;
    private static final float BASE_SHORT_SIDE = 1080f;

    public static final float DEFAULT_CURSOR_HALO_SCALE = 1.0f;
    public static final float MIN_CURSOR_HALO_SCALE = 0.2f;
    public static final float MAX_CURSOR_HALO_SCALE = 3.0f;

    public final float cursorHaloScale;
    public final float screenScale;
    public final float radius;
    public final float strokeWidth;
    public final float innerRadius;
    public final float maxOffset;
    public final int overlaySize;
    public final int screenWidth;
    public final int screenHeight;

    private CursorVisualMetrics(float cursorHaloScale, float screenScale, float radius, float strokeWidth, int overlaySize,
            int screenWidth, int screenHeight) {
        this.cursorHaloScale = cursorHaloScale;
        this.screenScale = screenScale;
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.innerRadius = radius / 3f;
        // Keeps the dot inside the ring's inner edge: radius 36, stroke 8 and dot radius 12 give
        // 36 - 12 - 4 = 20. It is floored at 0 for a thick stroke.
        this.maxOffset = Math.max(0f, radius - innerRadius - strokeWidth / 2f);
        this.overlaySize = overlaySize;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clampHaloScale(float cursorHaloScale) {
        // NaN must be caught here because Math.max and Math.min return NaN when either argument is
        // NaN, so clamp would pass it through.
        if (Float.isNaN(cursorHaloScale) || Float.isInfinite(cursorHaloScale)) {
            return DEFAULT_CURSOR_HALO_SCALE;
        }
        return clamp(cursorHaloScale, MIN_CURSOR_HALO_SCALE, MAX_CURSOR_HALO_SCALE);
    }

    public static CursorVisualMetrics resolve(int screenWidth, int screenHeight, float density, float cursorHaloScale) {
        float clampedHaloScale = clampHaloScale(cursorHaloScale);
        // The floor of 1 keeps the ratio positive when width or height is zero or negative.
        int shortSide = Math.max(1, Math.min(screenWidth, screenHeight));
        // For example, a short side of 720 gives 0.667, raised to 0.75; 2160 gives 2.0, which is
        // the cap.
        float screenScale = clamp(shortSide / BASE_SHORT_SIDE, MIN_SCREEN_SCALE, MAX_SCREEN_SCALE);
        float safeDensity = Math.max(0.1f, density);
        float baseRadius = Math.max(1f, safeDensity * 12f);
        float baseStroke = Math.max(1f, safeDensity * 3f);

        // Trace for 1080x2400, density 3, halo 1: screenScale is 1, so the base sizes are 36 and
        // 9. The radius stays 36 and the stroke is capped at 8.
        float radius = clamp(baseRadius * screenScale * clampedHaloScale, MIN_RADIUS_PX, MAX_RADIUS_PX);
        float strokeWidth = clamp(baseStroke * screenScale * clampedHaloScale, MIN_STROKE_PX, MAX_STROKE_PX);
        // 外环直径、两侧描边，再加上内点偏移余量
        float extent = 0.6f * radius * 2f + (strokeWidth * 2f + radius * 2f);
        // With radius 36 and stroke 8, extent is 43.2 + 88 = 131.2, which rounds up to 132, inside
        // the 48..360 range.
        int overlaySize = Math.max(MIN_OVERLAY_SIZE_PX,
                Math.min(MAX_OVERLAY_SIZE_PX, Math.round((float) Math.ceil(extent))));
        // An odd size such as 131 becomes 132. Both bounds are even, so the bump never pushes past
        // 360.
        if ((overlaySize & 1) != 0) {
            overlaySize++;
        }

        return new CursorVisualMetrics(clampedHaloScale, screenScale, radius, strokeWidth, overlaySize, screenWidth,
                screenHeight);
    }
}
