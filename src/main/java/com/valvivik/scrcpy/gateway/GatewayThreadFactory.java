package com.valvivik.scrcpy.gateway;

import java.util.concurrent.ThreadFactory;

public final class GatewayThreadFactory implements ThreadFactory {
    public final int mode;

    public GatewayThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // The mode chooses the thread creator: 0 reconnect, 1 and 2 for the screen bridge, 3
        // state. Any other value falls through to the expiry thread.
        switch (mode) {
            case 0:
                return GatewayWsClient.newReconnectThread(r);
            case 1:
                return ScrcpyScreenP2pBridge.newLifecycleThread(r);
            case 2:
                return ScrcpyScreenP2pBridge.newControlThread(r);
            case 3:
                return GatewayWorkerSupervisor.newStateThread(r);
            default:
                return ScrcpyGatewayRuntime.newExpiryThread(r);
        }
    }
}
