package com.valvivik.scrcpy.wrappers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen-on check the mouse intercept suspends on follows the device's interactive state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void isScreenOnFollowsInteractiveState() {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        assertFalse(ServiceManager.getPowerManager().isScreenOn(0));
        shadowOf(pm).setIsInteractive(true);
        assertTrue(ServiceManager.getPowerManager().isScreenOn(0));
    }
}
