/*
 * Decides the outcome of enabling mouse interception once a node transaction has finished, acting
 * on the coordinator's shared state. It first switches delivery off, drains pending input for up
 * to 1200 ms and clears the event queue and device state. It then checks, in order, the cleanup
 * result, the node result, the node count, cursor cache readiness, input sink availability and
 * hiding the system pointer. The first failing check publishes a non-active state (error,
 * waitingDevice or waitingCursor) and returns. Only when every check passes does it record the
 * generation, turn delivery back on, publish "active" and seed the event queue.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.InputManager;
import app.input2.InputActionExecutor;

/**
 * 节点事务完成后，根据结果激活鼠标拦截或发布等待/错误状态。
 */
public final class ActivationTask implements Runnable {
    public final BluetoothMouseInterceptCoordinator coordinator;
    public final boolean nodeSucceeded;
    public final int nodeCount;
    public final int generation;
    public final String errorMessage;
    public final String failureDetail;

    public ActivationTask(BluetoothMouseInterceptCoordinator coordinator,
                          boolean nodeSucceeded,
                          int nodeCount,
                          int generation,
                          String errorMessage,
                          String failureDetail) {
        this.coordinator = coordinator;
        this.nodeSucceeded = nodeSucceeded;
        this.nodeCount = nodeCount;
        this.generation = generation;
        this.errorMessage = errorMessage;
        this.failureDetail = failureDetail;
    }

    @Override
    public final void run() {
        BluetoothMouseInterceptCoordinator c = coordinator;
        boolean nodeOk = nodeSucceeded;
        int count = nodeCount;
        int gen = generation;
        String error = errorMessage;
        String errorDetail = failureDetail;
        // Returns without touching any state if the coordinator was closed or interception was
        // switched off while the node transaction ran.
        if (c.closed || !c.state.enabled) return;
        c.pendingRequests.clear();
        c.deliveryController.setDelivery(false);
        // Readiness is read before the drain, so a coordinator that was not ready counts as a
        // cleanup failure below.
        boolean wasReady = c.isReady();
        // Waits up to 1200 ms for in-flight input; a false result means the drain timed out.
        boolean drained = c.routing.input.drain(1200L);
        c.inputSink.reset();
        if (c.state.nativePointerHidden) {
            c.nativeBridge.resetPointerIcon();
        }
        // With lastDeviceId at -1, the event loop ignores events of any earlier generation until
        // activation succeeds and stores gen.
        c.lastDeviceId = -1;
        c.eventQueue.clear();
        if (!wasReady || !drained) {
            c.deliveryController.stop();
            String errorCode;
            // A timeout takes precedence: if the drain failed and the coordinator was also not
            // ready, the code is CLEANUP_TIMEOUT.
            if (!drained) {
                errorCode = "CLEANUP_TIMEOUT";
            } else {
                errorCode = "KEY_CLEANUP_FAILED";
            }
            c.publishState(
                    true,
                    false,
                    "error",
                    false,
                    errorCode
            );
            return;
        }
        // A failed node transaction with a null or empty message waits for a device. A non-empty
        // message is published as an error with that message as its code, and a null message
        // becomes an empty code.
        if (!nodeOk) {
            c.publishState(
                    true,
                    false,
                    error == null || error.isEmpty()
                            ? "waitingDevice"
                            : "error",
                    false,
                    error == null ? "" : error
            );
            if (errorDetail != null && !errorDetail.isEmpty()) {
                Logger.error("BtMouseIntercept 节点事务失败: ".concat(errorDetail));
            }
            return;
        }
        // Success with zero or fewer nodes means no matching mouse is attached yet.
        if (count <= 0) {
            c.publishState(
                    true,
                    false,
                    "waitingDevice",
                    false,
                    ""
            );
            return;
        }
        boolean cursorReady = false;
        try {
            cursorReady = CursorManager.getInstance().isInitialized();
        } catch (Throwable ignored) {
            // 光标缓存状态读取异常按未就绪处理。
        }
        if (!cursorReady) {
            c.deliveryController.stop();
            c.publishState(
                    true,
                    false,
                    "waitingCursor",
                    false,
                    "CURSOR_NOT_READY"
            );
            // The waitingCursor branch of InterceptCoordinatorTask retries activation once this
            // one-second deadline has passed.
            c.retryDeadline = System.currentTimeMillis()
                    + 1000L;
            return;
        }
        if (!c.inputSink.isAvailable()) {
            c.deliveryController.stop();
            c.publishState(
                    true,
                    false,
                    "error",
                    false,
                    "WATCHDOG_UNAVAILABLE"
            );
            return;
        }
        InputManager inputManager = InputManager.getInstance();
        // If there is no InputManager or setPointerIconType reports failure, the sink and pointer
        // icon are reset before the error is published.
        if (inputManager == null || !inputManager.setPointerIconType(0)) {
            c.inputSink.reset();
            c.deliveryController.stop();
            c.nativeBridge.resetPointerIcon();
            c.publishState(
                    true,
                    false,
                    "error",
                    false,
                    "POINTER_HIDE_UNAVAILABLE"
            );
            return;
        }
        // Storing the generation means the event loop only accepts events whose hotspotY equals
        // this value.
        c.lastDeviceId = gen;
        c.deliveryPending.set(false);
        synchronized (c.reportedKeys) {
            c.reportedKeys.clear();
        }
        c.deliveryController.setDelivery(true);
        // The periodic display check compares against this id, and a later change to a different
        // non-zero display forces re-activation.
        c.deliveryDisplayId = c.currentDisplay().first;
        c.publishState(true, true, "active", true, "");
        // Wakes the event loop from its blocking take, so it switches to timed polling now that
        // the state is active.
        c.eventQueue.offer(MouseScrollState.DEFAULT);
        Logger.info("BtMouseIntercept 已独占蓝牙及 USB 外接鼠标节点 count="
                + count + " generation=" + gen);
        Logger.info(
                "BtMouseTouchFollow touchCursorMode=FOLLOW_TOUCH postUpPolicy=NONE movePolicy=ORDER_AFTER_TOUCH"
        );
    }
}
