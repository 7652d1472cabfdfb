package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

/**
 * 光标运行时恢复协调器：由 MessageDispatcher 持有，服务停止时 shutdown（只停一次）。
 */
public final class CursorRuntimeRecoveryCoordinator {

    private volatile boolean shutdown;

    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        Logger.info("CursorRecovery 已停止");
    }
}
