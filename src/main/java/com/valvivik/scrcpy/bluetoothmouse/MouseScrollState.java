/*
 * Immutable record of cursor state: schema, settings revision, defaults version, cursor size,
 * hotspot position and visibility.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class MouseScrollState
{
    public final int schemaVersion;
    public final long settingsRevision;
    public final int defaultsVersion;
    public final int cursorWidth;
    public final int cursorHeight;
    public final int hotspotX;
    public final int hotspotY;
    public final boolean visible;

    /**
     * Fallback value with every number zero and the cursor visible.
     */
    public static final MouseScrollState DEFAULT = new MouseScrollState(
            0, 0L, 0, 0, 0, 0, 0, true);

    public MouseScrollState(int schemaVersion,
                            long settingsRevision,
                            int defaultsVersion,
                            int cursorWidth,
                            int cursorHeight,
                            int hotspotX,
                            int hotspotY,
                            boolean visible)
    {
        this.schemaVersion = schemaVersion;
        this.settingsRevision = settingsRevision;
        this.defaultsVersion = defaultsVersion;
        this.cursorWidth = cursorWidth;
        this.cursorHeight = cursorHeight;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.visible = visible;
    }
}
