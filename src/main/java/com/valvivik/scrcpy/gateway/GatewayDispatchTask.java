/*
 * Wraps one of nine static task methods on ScrcpyGatewayRuntime, ScrcpyTunnelRelayManager, its
 * RelayWebSocketServer and GatewayWorkerSupervisor as a Runnable, chosen by mode. The two Object
 * fields are cast to that method's argument types only when run executes, so a construction whose
 * values do not match the mode fails with ClassCastException on the running thread rather than at
 * construction. Callers pick the mode and supply the pair in the order of the target method's
 * parameters.
 */
package com.valvivik.scrcpy.gateway;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import app.runtime.RuntimeInfo;

/**
 * Each mode fixes what first and second must hold; for example mode 3 needs a RelayWebSocketServer
 * and a JSONObject, mode 4 the same server with a byte array.
 */
public final class GatewayDispatchTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;

    public GatewayDispatchTask(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ScrcpyGatewayRuntime.scheduleDeviceExpiryTask((ScrcpyGatewayRuntime) first, (GatewayDeviceAccessLease) second);
                return;
            case 1:
                ScrcpyTunnelRelayManager.killProcessTask((ScrcpyTunnelRelayManager) first, (Process) second);
                return;
            case 2:
                ScrcpyTunnelRelayManager.closeSessionCallback((ScrcpyTunnelRelayManager) first, (String) second);
                return;
            case 3:
                ScrcpyTunnelRelayManager.RelayWebSocketServer.dispatchJsonCommand((ScrcpyTunnelRelayManager.RelayWebSocketServer) first, (JSONObject) second);
                return;
            case 4:
                ScrcpyTunnelRelayManager.RelayWebSocketServer.dispatchBinaryCommand((ScrcpyTunnelRelayManager.RelayWebSocketServer) first, (byte[]) second);
                return;
            case 5:
                GatewayWorkerSupervisor.stopWorkerForUninstall((GatewayWorkerSupervisor) first, (CountDownLatch) second);
                return;
            case 6:
                GatewayWorkerSupervisor.handleRuntimeReady((GatewayWorkerSupervisor) first, (RuntimeInfo) second);
                return;
            case 7:
                ScrcpyGatewayRuntime.handleVideoFrameTask((ScrcpyGatewayRuntime) first, (GatewayWorkerVideoBridge.VideoFrame) second);
                return;
            case 8:
                ScrcpyGatewayRuntime.handleScrcpyBinaryTask((ScrcpyGatewayRuntime) first, (byte[]) second);
                return;
            // Any mode outside 0 to 8, including negatives, lands here and is treated as a
            // broadcast routing task, so first must then be a ScrcpyGatewayRuntime and second a
            // JSONObject.
            default:
                ScrcpyGatewayRuntime.routeScrcpyBroadcastTask((ScrcpyGatewayRuntime) first, (JSONObject) second);
        }
    }
}
