package com.valvivik.scrcpy.bluetoothmouse;

import capture.ScreenInfoCache;

import java.security.SecureRandom;
import java.util.IdentityHashMap;

/**
 * 保存一个待退役的检测端及其 runtimeId；到期后移入已退役表。
 */
public final class PendingIdentityStore {
    public static final char[] HEX = "0123456789abcdef".toCharArray();
    public final IdentityHashMap retired = new IdentityHashMap();
    public final SecureRandom random = new SecureRandom();
    public ScreenInfoCache pending;

    public final synchronized void clear() {
        pending = null;
        retired.clear();
    }

    /**
     * The deadline is inclusive. Retired entries are keyed by the sink identity object's
     * reference, not by equals.
     */
    public final void retireIfDue(long nowMs) {
        if (pending != null && nowMs >= pending.deadline) {
            retired.put(((DetectionSink) pending.owner).identity(), (String) pending.key);
            pending = null;
        }
    }

    public static boolean matchesPending(
            ScreenInfoCache value,
            Object endpoint,
            String runtimeId
    ) {
        // A null value or a runtimeId mismatch never matches. Otherwise identity matches by
        // reference or by equals.
        if (value == null || !((String) value.key).equals(runtimeId)) {
            return false;
        }
        final Object identity = ((DetectionSink) value.owner).identity();
        return identity == endpoint || (identity != null && identity.equals(endpoint));
    }
}
