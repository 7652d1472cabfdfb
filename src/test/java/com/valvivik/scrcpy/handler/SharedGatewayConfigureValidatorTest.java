package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SharedGatewayConfigureValidatorTest {

    private static JSONObject sharedConfigure() throws Exception {
        return new JSONObject()
                .put("type", "cursorGatewayConfigure")
                .put("tvDeviceId", "tv1")
                .put("credentialVersion", 3)
                .put("mqtt", new JSONObject().put("host", "127.0.0.1").put("password", "p"))
                .put("recovery", new JSONObject()
                        .put("sharedAccess", true)
                        .put("tvDeviceId", "tv1")
                        .put("memberId", "m1")
                        .put("credentialVersion", 3)
                        .put("deviceAccess", new JSONObject()
                                .put("accessMode", "initializing")
                                .put("credentialVersion", 3)));
    }

    @Test
    public void acceptedConfigureIsMarkedValidated() throws Exception {
        JSONObject payload = sharedConfigure();
        SharedGatewayConfigureValidator.Result result = SharedGatewayConfigureValidator.validate(payload);
        assertTrue(result.allowed);
        assertTrue(payload.optBoolean("sharedValidated", false));
    }

    @Test
    public void leaseOfAnotherCredentialVersionIsRefused() throws Exception {
        JSONObject payload = sharedConfigure();
        payload.getJSONObject("recovery").getJSONObject("deviceAccess").put("credentialVersion", 2);
        SharedGatewayConfigureValidator.Result result = SharedGatewayConfigureValidator.validate(payload);
        assertFalse(result.allowed);
        assertEquals("REMOTE_SHARED_CONFIG_INVALID", result.code);
        assertFalse(payload.has("sharedValidated"));
    }

    @Test
    public void recoveryOfAnotherTvIsRefused() throws Exception {
        JSONObject payload = sharedConfigure();
        payload.getJSONObject("recovery").put("tvDeviceId", "tv2");
        assertFalse(SharedGatewayConfigureValidator.validate(payload).allowed);
    }
}
