package com.valvivik.scrcpy.bluetoothmouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MouseMotionSettingsTest {

    @Test
    public void multiplierOutsideRangeIsRefused() {
        for (double value : new double[] {0.09, 3.004, Double.NaN, Double.NEGATIVE_INFINITY}) {
            try {
                MouseMotionSettings.normalizeMultiplier(value);
                fail("accepted " + value);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        assertEquals(0.1, MouseMotionSettings.normalizeMultiplier(0.1), 0.0);
        assertEquals(3.0, MouseMotionSettings.normalizeMultiplier(2.996), 0.0);
    }
}
