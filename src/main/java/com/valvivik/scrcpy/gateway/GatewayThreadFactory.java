/*
 * Thread factory for the two single-thread executors of ScrcpyScreenP2pBridge, which create it
 * with mode 1 for the lifecycle executor and mode 2 for the control executor.
 */
package com.valvivik.scrcpy.gateway;

import java.util.concurrent.ThreadFactory;

public final class GatewayThreadFactory implements ThreadFactory {
    public final int mode;

    public GatewayThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // The mode chooses the screen bridge's thread creator: 1 lifecycle, 2 control.
        switch (mode) {
            case 1:
                return ScrcpyScreenP2pBridge.newLifecycleThread(r);
            case 2:
                return ScrcpyScreenP2pBridge.newControlThread(r);
            // Any other mode is accepted by the constructor and fails only when the executor first
            // asks for a thread.
            default:
                throw new IllegalArgumentException("GatewayThreadFactory mode=" + mode);
        }
    }
}
