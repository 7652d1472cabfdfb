/*
 * OutputSink for ScrcpyScreenP2pBridge that sends screen frames through a ScrcpyGatewayRuntime,
 * either over the relay or natively depending on mode.
 */
package com.valvivik.scrcpy.gateway;

public final class ScrcpyGatewayOutputSink implements ScrcpyScreenP2pBridge.OutputSink {
    public final int mode;
    public final ScrcpyGatewayRuntime runtime;

    public ScrcpyGatewayOutputSink(ScrcpyGatewayRuntime runtime, int mode) {
        this.mode = mode;
        this.runtime = runtime;
    }

    @Override
    public final boolean sendRawBinaryFrame(String remoteSessionId, String channelId, byte[] payload) {
        // Mode 0 uses the relay path, every other value the native path; the boolean is passed
        // back unchanged.
        switch (mode) {
            case 0:
                return ScrcpyGatewayRuntime.sendRelayRawBinaryFrameStatic(runtime, remoteSessionId, channelId, payload);
            default:
                return ScrcpyGatewayRuntime.sendNativeRawBinaryFrameStatic(runtime, remoteSessionId, channelId, payload);
        }
    }
}
