package com.valvivik.scrcpy.gateway;

/** Build stamp that the main process and its gateway worker must share; both load the same jar. */
public final class GatewayWorkerProtocol {
    private static final String BUILD_ID = "valvivik-gateway-worker-1";

    private GatewayWorkerProtocol() {
    }

    public static String buildId() {
        return BUILD_ID;
    }
}
