package com.valvivik.scrcpy.gateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class GatewayDeviceAccessLeaseTest {

    @Test
    public void trialExpiresOnTheElapsedClockAndPermanentNever() throws Exception {
        long now = 1_000L;
        GatewayDeviceAccessLease trial = new GatewayDeviceAccessLease(new JSONObject()
                .put("accessMode", "trial")
                .put("credentialVersion", 4)
                .put("expiresAtMs", System.currentTimeMillis() + 60_000L), now);
        assertFalse(trial.expired(now + 50_000L));
        assertTrue(trial.expired(now + 61_000L));
        GatewayDeviceAccessLease permanent = new GatewayDeviceAccessLease(new JSONObject()
                .put("accessMode", "permanent").put("credentialVersion", 4), now);
        assertFalse(permanent.expired(Long.MAX_VALUE));
    }
}
