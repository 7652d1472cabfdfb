package com.valvivik.scrcpy.host;

import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part of the test machine: the display composer's physical displays, which the device's
 * DisplayControl asks the composer for. This machine has one built-in panel, physical id 0, with
 * one token for as long as a test runs.
 */
@Implements(className = "com.android.server.display.DisplayControl", isInAndroidSdk = false)
public final class HostDisplayControl {
    private static final Map<Long, IBinder> TOKENS = new HashMap<>();

    @Implementation
    protected static long[] nativeGetPhysicalDisplayIds() {
        return new long[]{0L};
    }

    @Implementation
    protected static synchronized IBinder nativeGetPhysicalDisplayToken(long physicalDisplayId) {
        if (physicalDisplayId != 0L) {
            return null;
        }
        return TOKENS.computeIfAbsent(physicalDisplayId, id -> new Binder());
    }

    @Resetter
    public static synchronized void reset() {
        TOKENS.clear();
    }
}
