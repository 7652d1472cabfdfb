package com.valvivik.scrcpy.handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a shared-TV cursorGatewayConfigure before it is forwarded to the gateway worker, and
 * marks an accepted payload sharedValidated, which the worker requires of a shared configure.
 */
public final class SharedGatewayConfigureValidator {
    private static final String INVALID = "REMOTE_SHARED_CONFIG_INVALID";

    public static final class Result {
        public final boolean allowed;
        public final String code;
        public final String message;

        private Result(boolean allowed, String code, String message) {
            this.allowed = allowed;
            this.code = code;
            this.message = message;
        }
    }

    private SharedGatewayConfigureValidator() {
    }

    public static Result validate(JSONObject payload) throws JSONException {
        JSONObject recovery = payload.optJSONObject("recovery");
        if (recovery == null) {
            return refuse("共享配置缺少恢复信息");
        }
        String tvDeviceId = payload.optString("tvDeviceId", "").trim();
        if (tvDeviceId.isEmpty()) {
            return refuse("共享配置缺少 tvDeviceId");
        }
        String recoveryTvDeviceId = recovery.optString("tvDeviceId", "").trim();
        // The worker stores the payload's tvDeviceId when the recovery carries none.
        if (!recoveryTvDeviceId.isEmpty() && !recoveryTvDeviceId.equals(tvDeviceId)) {
            return refuse("共享配置 tvDeviceId 不一致");
        }
        if (recovery.optString("memberId", "").trim().isEmpty()) {
            return refuse("共享配置缺少 memberId");
        }
        long credentialVersion = payload.optLong("credentialVersion", 0L);
        if (credentialVersion <= 0L) {
            return refuse("共享配置缺少凭证版本");
        }
        if (recovery.has("credentialVersion")
                && recovery.optLong("credentialVersion", 0L) != credentialVersion) {
            return refuse("共享配置凭证版本不一致");
        }
        JSONObject mqtt = payload.optJSONObject("mqtt");
        if (mqtt == null || mqtt.optString("host", "").isEmpty() || mqtt.optString("password", "").isEmpty()) {
            return refuse("共享配置缺少 MQTT 凭据");
        }
        // The worker accepts a lease only for the credential version it is configured with.
        JSONObject deviceAccess = recovery.optJSONObject("deviceAccess");
        if (deviceAccess == null || deviceAccess.optString("accessMode", "").isEmpty()) {
            return refuse("共享配置缺少设备权益");
        }
        if (deviceAccess.optLong("credentialVersion", 0L) != credentialVersion) {
            return refuse("共享配置设备权益版本不一致");
        }
        payload.put("sharedValidated", true);
        return new Result(true, "", "");
    }

    private static Result refuse(String message) {
        return new Result(false, INVALID, message);
    }
}
