/*
 * Static helpers for profile code: a mode check, logging of a growing message, index conversion,
 * and names for profile kinds and sources. Each maps its small int codes to a result directly and
 * keeps no state.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;

/**
 * 鼠标配置相关的静态工具方法。
 */
public abstract class ProfileHelpers {

    /**
     * Only 1 and 2 are valid modes; every other value, 0 included, is reported invalid.
     */
    public static boolean isInvalidMode(int mode) {
        return mode != 1 && mode != 2;
    }

    /**
     * Logs the whole accumulated builder, not just the appended message, so repeated calls log
     * ever longer text.
     */
    public static void appendAndLog(StringBuilder builder, String message) {
        builder.append(message);
        Logger.info(builder.toString());
    }

    public static int toZeroBased(int oneBasedIndex) {
        if (oneBasedIndex == 0) {
            // "throw null" throws a NullPointerException for 0; negative values aren't checked and
            // come back one lower, as -1 gives -2.
            throw null;
        }
        return oneBasedIndex - 1;
    }

    /**
     * Unknown kinds return the four-character string "null", not a null reference, so the result
     * can be concatenated safely.
     */
    public static String profileTypeName(int kind) {
        if (kind == 1) {
            return "SIMPLE_LINEAR";
        }
        if (kind == 2) {
            return "SCALE_ONLY";
        }
        if (kind == 3) {
            return "FLAT_FALLBACK";
        }
        return "null";
    }

    /**
     * Source 1 is the dumpsys reading and 2 the fallback; as with profileTypeName, any other value
     * gives the string "null".
     */
    public static String sourceName(int source) {
        if (source == 1) {
            return "DUMPSYS_INPUT";
        }
        if (source == 2) {
            return "SAFE_FLAT_FALLBACK";
        }
        return "null";
    }

}
