package com.valvivik.scrcpy.host;

import android.os.IBinder;
import android.view.SurfaceControl;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceControl;

/**
 * Host part of the test machine: the composer keeps the power mode each display token was set to
 * (SurfaceControl.POWER_MODE_*), as the panel would be switched. Everything else is Robolectric's.
 */
@Implements(SurfaceControl.class)
public class HostSurfaceControl extends ShadowSurfaceControl {
    private static final Map<IBinder, Integer> POWER_MODES = new HashMap<>();

    @Implementation
    protected static void nativeSetDisplayPowerMode(IBinder displayToken, int mode) {
        synchronized (POWER_MODES) {
            POWER_MODES.put(displayToken, mode);
        }
    }

    /** The power mode last set on a display token, or null when none was set. */
    public static Integer powerModeOf(IBinder displayToken) {
        synchronized (POWER_MODES) {
            return POWER_MODES.get(displayToken);
        }
    }

    @Resetter
    public static void reset() {
        ShadowSurfaceControl.reset();
        synchronized (POWER_MODES) {
            POWER_MODES.clear();
        }
    }
}
