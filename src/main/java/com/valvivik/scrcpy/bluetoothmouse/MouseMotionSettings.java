/*
 * Immutable snapshot of the cursor and touch speed multipliers, tagged with a positive revision.
 * The constructor checks each multiplier against the 0.1..3.0 range and rounds it to two decimals.
 * toJson turns the snapshot into the JSON reply. The reply also carries the fixed protocol and
 * defaults versions, the default multipliers and the allowed range.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import org.json.JSONException;
import org.json.JSONObject;

public final class MouseMotionSettings {
    public final long revision;
    public final double cursorSpeedMultiplier;
    public final double touchSpeedMultiplier;

    public MouseMotionSettings(long revision, double cursorSpeedMultiplier,
                        double touchSpeedMultiplier) {
        // Revision must be at least 1; zero or a negative value throws before any field is set.
        if (revision <= 0) {
            throw new IllegalArgumentException("revision");
        }
        this.revision = revision;
        this.cursorSpeedMultiplier =
                normalizeMultiplier(cursorSpeedMultiplier);
        this.touchSpeedMultiplier =
                normalizeMultiplier(touchSpeedMultiplier);
    }

    /**
     * Rejects NaN, infinities and anything outside 0.1..3.0 inclusive, then rounds to two
     * decimals. For example, 1.236 gives 123.6, which Math.round makes 124, which gives 1.24.
     */
    public static double normalizeMultiplier(double multiplier) {
        if (Double.isNaN(multiplier) || Double.isInfinite(multiplier) ||
                multiplier < 0.1d || multiplier > 3.0d) {
            throw new IllegalArgumentException("倍率必须位于 0.1..3.0");
        }
        double rounded = Math.round(multiplier * 100.0d) / 100.0d;
        return rounded == 1.0d ? 1.0d : rounded;
    }


    /**
     * Reports both the stored multipliers and the fixed defaults (cursor 1.0, touch 0.6) and
     * bounds (0.1, 1.0, 3.0), so the receiver can show the range without its own constants.
     */
    public JSONObject toJson(String serverInstanceId, boolean supported)
            throws JSONException {
        JSONObject object = new JSONObject();
        object.put("protocolVersion", 1);
        object.put("serverInstanceId", serverInstanceId);
        object.put("settingsRevision", revision);
        object.put("defaultsVersion", 2);
        object.put("supported", supported);
        object.put("cursorSpeedMultiplier", cursorSpeedMultiplier);
        object.put("touchSpeedMultiplier", touchSpeedMultiplier);
        object.put("defaultCursorSpeedMultiplier", 1.0d);
        object.put("defaultTouchSpeedMultiplier",
                0.6d);
        object.put("minMultiplier", 0.1d);
        object.put("normalMultiplier", 1.0d);
        object.put("maxMultiplier", 3.0d);
        return object;
    }
}
