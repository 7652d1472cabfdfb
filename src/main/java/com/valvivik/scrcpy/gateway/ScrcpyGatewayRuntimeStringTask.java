/*
 * Runnable carrying one string to a ScrcpyGatewayRuntime task: a native event or a video sink
 * timeout, picked by mode.
 */
package com.valvivik.scrcpy.gateway;

public final class ScrcpyGatewayRuntimeStringTask implements Runnable {
    public final int mode;
    public final ScrcpyGatewayRuntime runtime;
    public final String value;

    public ScrcpyGatewayRuntimeStringTask(ScrcpyGatewayRuntime runtime, String value, int mode) {
        this.mode = mode;
        this.runtime = runtime;
        this.value = value;
    }

    @Override
    public final void run() {
        // The runtime methods take the string first and the runtime second; any mode other than 0
        // counts as a video sink timeout.
        switch (mode) {
            case 0:
                ScrcpyGatewayRuntime.handleNativeEventTask(value, runtime);
                return;
            default:
                ScrcpyGatewayRuntime.failVideoSinkTimeoutTask(value, runtime);
        }
    }
}
