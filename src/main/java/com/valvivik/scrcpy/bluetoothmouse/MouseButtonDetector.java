package com.valvivik.scrcpy.bluetoothmouse;

import util.Triple;

import java.security.SecureRandom;
import java.util.IdentityHashMap;

/**
 * 保存一个进行中的按键检测及其 detectionId；到期后移入已结束表。
 */
public final class MouseButtonDetector {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public final IdentityHashMap endedDetections = new IdentityHashMap();
    public final SecureRandom random = new SecureRandom();
    public Triple active;

    public final synchronized void clear() {
        active = null;
        endedDetections.clear();
    }

    /**
     * The deadline is inclusive. Ended entries are keyed by the sink identity object's
     * reference, not by equals.
     */
    public final void expire(long nowNs) {
        if (active != null && nowNs >= active.third) {
            endedDetections.put(((DetectionSink) active.first).identity(), (String) active.second);
            active = null;
        }
    }

    public static boolean matches(
            Triple value,
            Object endpoint,
            String detectionId
    ) {
        // A null value or a detectionId mismatch never matches. Otherwise identity matches by
        // reference or by equals.
        if (value == null || !((String) value.second).equals(detectionId)) {
            return false;
        }
        final Object identity = ((DetectionSink) value.first).identity();
        return identity == endpoint || (identity != null && identity.equals(endpoint));
    }

    public static final class DetectionException extends Exception {
        public final String code;

        public DetectionException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
