/*
 * Runnable that makes a ScrcpyGatewayRuntime sync its connection state.
 */
package com.valvivik.scrcpy.gateway;

public final class ScrcpyGatewayRuntimeTask implements Runnable {
    public final int mode;
    public final ScrcpyGatewayRuntime runtime;

    public ScrcpyGatewayRuntimeTask(ScrcpyGatewayRuntime runtime, int mode) {
        this.mode = mode;
        this.runtime = runtime;
    }

    @Override
    public final void run() {
        // Both branches call the same method, so the mode value never changes what runs.
        switch (mode) {
            case 0:
                ScrcpyGatewayRuntime.syncConnectionStateTask(runtime);
                return;
            default:
                ScrcpyGatewayRuntime.syncConnectionStateTask(runtime);
        }
    }
}
