package com.valvivik.scrcpy.gateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteSharedCommandPolicyTest {

    @Test
    public void sharedSessionCannotSendWorkerOrManagementMessages() throws Exception {
        assertFalse(RemoteSharedCommandPolicy.allows(new JSONObject().put("type", "gatewayWorkerHeartbeat")));
        assertFalse(RemoteSharedCommandPolicy.allows(new JSONObject().put("type", "gatewayWorkerVideoAttach")));
        assertFalse(RemoteSharedCommandPolicy.allows(new JSONObject().put("type", "cursorGatewayDisable")));
        assertTrue(RemoteSharedCommandPolicy.allows(new JSONObject().put("type", "listApps")));
    }
}
