/*
 * Runs GatewayWorkerMain.onShutdownHook when executed; holds no state.
 */
package com.valvivik.scrcpy.gateway;

public final class GatewayWorkerMainTask implements Runnable {
    @Override
    public final void run() {
        GatewayWorkerMain.onShutdownHook();
    }
}
