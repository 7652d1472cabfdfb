/*
 * Holds the active MouseProfile, a scale starting at 1.0, and per-key EventRemainder entries. The
 * profile starts as a fallback placeholder until a real profile replaces it. addClamped adds two
 * longs and saturates at the limits instead of wrapping.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import java.util.HashMap;

public final class MouseProfileState {
    public MouseProfile profile = MouseProfile.fallback(0, 0L, "PROFILE_NOT_LOADED");
    public double scale = 1.0d;
    public final HashMap<Integer, EventRemainder> states = new HashMap<>();

    public MouseProfileState() {
    }

    /**
     * The bounds are checked before adding, so the sum never overflows. For example,
     * (Long.MAX_VALUE - 5) + 10 returns Long.MAX_VALUE.
     */
    public static long addClamped(long body, long params) {
        if (params > 0L && body > Long.MAX_VALUE - params) {
            return Long.MAX_VALUE;
        }
        if (params < 0L && body < Long.MIN_VALUE - params) {
            return Long.MIN_VALUE;
        }
        return body + params;
    }
}
