/*
 * Wraps one of seven static task methods on ScrcpyScreenP2pBridge, ScrcpyTunnelRelayManager,
 * GatewayWorkerSupervisor and ScrcpyGatewayRuntime as a Runnable, with up to three values cast to
 * the target's types only when run executes. The typed constructor builds the warm-up ready task
 * (mode 2) directly; the general one serves every mode. A mismatch between mode and values
 * surfaces as ClassCastException on the executing thread.
 */
package com.valvivik.scrcpy.gateway;

import org.json.JSONObject;
import app.runtime.RuntimeInfo;

public final class RelayDispatchTask implements Runnable {
        public final int mode;
        public final Object first;
        public final Object second;
        public final Object third;

        /**
         * Stores the session in second and the reason in third, which is the order case 2 reads
         * them.
         */
        public RelayDispatchTask(ScrcpyTunnelRelayManager relayManager, ScrcpyTunnelRelayManager.RelaySession session, String reason) {
            this.mode = 2;
            this.first = relayManager;
            this.second = session;
            this.third = reason;
        }
        // The general constructor takes the third value before the second one.
        public RelayDispatchTask(Object first, Object third, Object second, int mode) {
            this.mode = mode;
            this.first = first;
            this.second = second;
            this.third = third;
        }


        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    ScrcpyScreenP2pBridge.dispatchSendP2pBinary((ScrcpyScreenP2pBridge) first, (String) third, (byte[]) second);
                    return;
                case 1:
                    ScrcpyScreenP2pBridge.dispatchRemoteBinaryFrame((ScrcpyScreenP2pBridge) first, (ScrcpyScreenP2pBridge.ScreenClient) third, (byte[]) second);
                    return;
                case 2:
                    ScrcpyTunnelRelayManager.publishReadyAfterWarmupTask((ScrcpyTunnelRelayManager) first, (ScrcpyTunnelRelayManager.RelaySession) second, (String) third);
                    return;
                case 3:
                    GatewayWorkerSupervisor.replayDeferredControl((GatewayWorkerSupervisor) first, (JSONObject) third, (JSONObject) second);
                    return;
                case 4:
                    GatewayWorkerSupervisor.launchScheduled((GatewayWorkerSupervisor) first, (String) third, (RuntimeInfo) second);
                    return;
                case 5:
                    ScrcpyGatewayRuntime.handleNativeBinaryEventTask((ScrcpyGatewayRuntime) first, (String) third, (byte[]) second);
                    return;
                // Any mode outside 0 to 5, including the mode 2 set by the typed constructor only
                // when it is changed, falls through to the shared session policy task; mode 6 is
                // the value that reaches here intentionally.
                default:
                    ScrcpyGatewayRuntime.sharedSessionPolicyTask((ScrcpyGatewayRuntime) first, (String) third, (JSONObject) second);
            }
        }
    }
