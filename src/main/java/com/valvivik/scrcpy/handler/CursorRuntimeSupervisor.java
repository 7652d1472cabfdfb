package com.valvivik.scrcpy.handler;

import app.dispatch.ClientManager;

import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.Logger;

import org.java_websocket.WebSocket;

/**
 * 确保 Cursor Runtime 在线：cursor 连接不在时按 CursorCapabilityController 的方式唤醒 Runtime，再等待 cursor 重新连上。
 */
public final class CursorRuntimeSupervisor {

    private static final String TAG = "CursorRuntimeSupervisor";

    /** Same component CursorCapabilityController starts when it wakes the runtime. */
    private static final String CURSOR_RUNTIME_SERVICE =
            CursorCapabilityController.CURSOR_PACKAGE + "/.CursorRuntimeService";

    private static final long POLL_INTERVAL_MS = 100L;

    private CursorRuntimeSupervisor() {
    }

    /**
     * 返回 timeoutMs 内 cursor 连接是否已打开。
     */
    public static boolean ensureRuntimeReady(ClientManager clientManager, long timeoutMs) {
        if (isCursorConnected(clientManager)) {
            return true;
        }
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        wakeRuntime();
        while (!isCursorConnected(clientManager)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                Logger.warn(TAG + " 等待 cursor 连接超时 timeoutMs=" + timeoutMs);
                return false;
            }
            try {
                Thread.sleep(Math.min(POLL_INTERVAL_MS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Logger.info(TAG + " cursor 已连接");
        return true;
    }

    private static boolean isCursorConnected(ClientManager clientManager) {
        WebSocket cursor = clientManager.primarySocket;
        return cursor != null && cursor.isOpen();
    }

    private static void wakeRuntime() {
        try {
            Command.exec("cmd", "package", "set-stopped", CursorCapabilityController.CURSOR_PACKAGE, "false");
            Command.exec("content", "call", "--uri", CursorCapabilityController.CURSOR_PROVIDER_URI,
                    "--method", "ensureReady");
            int foreground = Command.exec("am", "start-foreground-service", "-n", CURSOR_RUNTIME_SERVICE);
            if (foreground != 0) {
                Command.exec("am", "startservice", "-n", CURSOR_RUNTIME_SERVICE);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.warn(TAG + " 唤醒 Cursor Runtime 失败: " + e.getMessage());
        }
    }
}
