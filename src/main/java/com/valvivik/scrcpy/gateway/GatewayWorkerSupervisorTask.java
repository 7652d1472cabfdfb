/*
 * Runnable over one GatewayWorkerSupervisor whose mode picks the supervisor task to run.
 */
package com.valvivik.scrcpy.gateway;

public final class GatewayWorkerSupervisorTask implements Runnable {
    public final int mode;
    public final GatewayWorkerSupervisor supervisor;

    public GatewayWorkerSupervisorTask(GatewayWorkerSupervisor supervisor, int mode) {
        this.mode = mode;
        this.supervisor = supervisor;
    }

    @Override
    public final void run() {
        // Mode 0 runs a health check, mode 1 stops the worker on shutdown, and any other value
        // restarts after a disconnect, so an unexpected mode triggers a restart.
        switch (mode) {
            case 0:
                GatewayWorkerSupervisor.runHealthCheck(supervisor);
                return;
            case 1:
                GatewayWorkerSupervisor.stopWorkerOnShutdown(supervisor);
                return;
            default:
                GatewayWorkerSupervisor.restartAfterDisconnect(supervisor);
        }
    }
}
