package elbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ElbeLorSettingsTest {

    @Test
    public void haloScaleOutsideRangeIsRefusedBeforeRounding() {
        for (double scale : new double[] {0.199, 3.004, Double.NaN, Double.POSITIVE_INFINITY}) {
            try {
                ElbeLorSettings.normalizeScale(scale);
                fail("accepted " + scale);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        assertEquals(0.46, new ElbeLorSettings(2L, 1, 0.456).cursorHaloScale, 0.0);
        assertEquals(3.0, ElbeLorSettings.normalizeScale(3.0), 0.0);
    }
}
