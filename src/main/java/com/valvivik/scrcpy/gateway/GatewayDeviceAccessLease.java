package com.valvivik.scrcpy.gateway;

import org.json.JSONObject;

/**
 * A device's remote-access entitlement (accessMode, credentialVersion, expiry) pinned to the
 * elapsed-realtime clock when it was received.
 */
public final class GatewayDeviceAccessLease {
    public final String mode;
    public final long credentialVersion;
    /**
     * Long.MAX_VALUE for a permanent lease. Otherwise the wall-clock expiresAtMs carried by the
     * entitlement, moved onto the elapsed clock at construction time.
     */
    public final long deadlineElapsedMs;

    public GatewayDeviceAccessLease(JSONObject deviceAccess, long nowElapsedMs) {
        this.mode = deviceAccess.optString("accessMode", "");
        this.credentialVersion = deviceAccess.optLong("credentialVersion", 0L);
        if (isPermanent()) {
            this.deadlineElapsedMs = Long.MAX_VALUE;
        } else {
            long remaining = deviceAccess.optLong("expiresAtMs", 0L) - System.currentTimeMillis();
            this.deadlineElapsedMs = nowElapsedMs + Math.max(0L, remaining);
        }
    }

    public boolean isPermanent() {
        return "permanent".equals(mode);
    }

    public boolean expired(long nowElapsedMs) {
        return !isPermanent() && nowElapsedMs >= deadlineElapsedMs;
    }
}
