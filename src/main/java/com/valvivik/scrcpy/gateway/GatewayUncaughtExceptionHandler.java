/*
 * Forwards every uncaught thread exception, with its thread, to
 * GatewayWorkerMain.onUncaughtException.
 */
package com.valvivik.scrcpy.gateway;

public final class GatewayUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public GatewayUncaughtExceptionHandler() {
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        GatewayWorkerMain.onUncaughtException(t, e);
    }
}
