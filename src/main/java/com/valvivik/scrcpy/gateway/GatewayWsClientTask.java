/*
 * Runnable that runs the heartbeat or the reconnect step of one GatewayWsClient, picked by mode.
 */
package com.valvivik.scrcpy.gateway;

public final class GatewayWsClientTask implements Runnable {
    public final int mode;
    public final GatewayWsClient client;

    public GatewayWsClientTask(GatewayWsClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        // Only mode 0 means heartbeat; every other value, including negatives, runs a reconnect.
        switch (mode) {
            case 0:
                GatewayWsClient.runHeartbeat(client);
                return;
            default:
                GatewayWsClient.runReconnect(client);
                return;
        }
    }
}
