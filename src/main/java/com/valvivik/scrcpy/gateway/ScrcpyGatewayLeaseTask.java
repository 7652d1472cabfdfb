/*
 * Runnable that passes one runtime, one device access lease and an index to a ScrcpyGatewayRuntime
 * lease task chosen by mode.
 */
package com.valvivik.scrcpy.gateway;

public final class ScrcpyGatewayLeaseTask implements Runnable {
    public final int mode;
    public final ScrcpyGatewayRuntime runtime;
    public final GatewayDeviceAccessLease lease;
    public final int index;

    public ScrcpyGatewayLeaseTask(ScrcpyGatewayRuntime runtime, GatewayDeviceAccessLease lease, int index, int mode) {
        this.mode = mode;
        this.runtime = runtime;
        this.lease = lease;
        this.index = index;
    }

    @Override
    public final void run() {
        // Mode 0 verifies a stopped connection; any other mode, including negatives, retries an
        // expired cleanup with the same lease and index.
        switch (mode) {
            case 0:
                ScrcpyGatewayRuntime.verifyStoppedConnectionTask(runtime, lease, index);
                return;
            default:
                ScrcpyGatewayRuntime.retryExpiredCleanupTask(runtime, lease, index);
        }
    }
}
