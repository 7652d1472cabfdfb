/*
 * Runs one of five coordinator jobs chosen by taskKind. Kind 0 starts activation when interception
 * is enabled and supported. Kind 1 reacts to the screen turning on or off, retries waitingCursor
 * after its deadline, checks the input sink's health and restarts activation when the display
 * changes. Kind 2 closes the coordinator, and kind 3 is the event loop that feeds the profile
 * manager. Every other kind is the delayed activation attempt that runs after the screen turns on.
 * All profile manager calls are made while holding coordinator.lock.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * 协调器的后台任务，按任务种类分派。
 */
public final class InterceptCoordinatorTask implements Runnable {
    public final int taskKind;
    public final BluetoothMouseInterceptCoordinator coordinator;

    public InterceptCoordinatorTask(BluetoothMouseInterceptCoordinator coordinator, int taskKind) {
        this.taskKind = taskKind;
        this.coordinator = coordinator;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                if (coordinator.deviceGuard.isEnabled() && coordinator.state.supported) {
                    coordinator.publishState(true, false, "activating", false, "");
                    coordinator.tryActivate();
                }
                return;
            }
            case 1: {
                if (coordinator.closed || !coordinator.state.enabled) return;
                final boolean screenOn = coordinator.isScreenOn();
                // Turning the screen off while ready aborts with suspendedScreenOff. The kind 4
                // task scheduled on screen-on lands in the default branch, which re-checks closed,
                // enabled and screen state before calling tryActivate.
                if (!screenOn && coordinator.ready) {
                    coordinator.abort("suspendedScreenOff", "", true);
                } else if (screenOn && !coordinator.ready) {
                    // 亮屏后延迟 300ms 再确认并尝试激活。
                    coordinator.scheduler.schedule(
                            new InterceptCoordinatorTask(coordinator, 4),
                            300L,
                            TimeUnit.MILLISECONDS
                    );
                }
                // ready keeps the last observed screen state, so each on or off transition is
                // acted on once.
                coordinator.ready = screenOn;
                // With the state inactive and waitingCursor past its deadline, the deadline moves
                // one second ahead and control falls through to tryActivate. For example, with a
                // deadline of t+1000, a check at t+1200 retries and sets the deadline to t+2200.
                if (!coordinator.state.active
                        && "waitingCursor".equals(coordinator.state.status)
                        && System.currentTimeMillis() >= coordinator.retryDeadline) {
                    coordinator.retryDeadline = System.currentTimeMillis() + 1000L;
                } else {
                    // Any other inactive state returns here without retrying.
                    if (!coordinator.state.active) return;
                    if (!coordinator.inputSink.isHealthy()) {
                        Logger.error("BtMouseIntercept 指针看门狗意外退出，执行 fail-closed");
                        coordinator.abort(
                                "error",
                                "WATCHDOG_UNAVAILABLE",
                                true
                        );
                        return;
                    }
                    final int currentDisplayId = coordinator.currentDisplay().first;
                    // A display id of 0 on either side skips the comparison; only a change between
                    // two non-zero ids aborts and re-activates.
                    if (currentDisplayId == 0) return;
                    final int deliveryDisplayId = coordinator.deliveryDisplayId;
                    if (deliveryDisplayId == 0 || currentDisplayId == deliveryDisplayId) return;
                    Logger.info("BtMouseIntercept 显示参数变化，重新读取外接鼠标系统加速快照");
                    // Aborting with status activating and then falling through to tryActivate
                    // restarts activation on the new display.
                    coordinator.abort("activating", "", true);
                }
                coordinator.tryActivate();
                return;
            }
            case 2: {
                // closed is set before abort, so code that checks it, such as ActivationTask,
                // stops making changes.
                coordinator.closed = true;
                coordinator.abort("disabled", "", false);
                coordinator.deliveryController.close();
                return;
            }
            case 3: {
                while (coordinator.running.get()) {
                    try {
                        // 激活时限时轮询以推进 tick，否则阻塞等待事件。
                        final MouseScrollState event = (MouseScrollState) (coordinator.state.active
                                ? coordinator.eventQueue.poll(
                                4L,
                                TimeUnit.MILLISECONDS
                        )
                                : coordinator.eventQueue.take());
                        // An event reaches the profile manager only if it is not visible, its
                        // hotspotY matches the current generation held in lastDeviceId, and
                        // interception is active.
                        if (event != null
                                && !event.visible
                                && event.hotspotY == coordinator.lastDeviceId
                                && coordinator.state.active) {
                            synchronized (coordinator.lock) {
                                coordinator.profileManager.onInputEvent(
                                        event.schemaVersion,
                                        event.settingsRevision,
                                        event.defaultsVersion,
                                        event.cursorWidth,
                                        event.cursorHeight,
                                        event.hotspotX
                                );
                            }
                        }
                        // While inactive the loop skips tick and returns to the blocking take.
                        if (!coordinator.state.active) continue;
                        synchronized (coordinator.lock) {
                            coordinator.profileManager.tick(System.nanoTime());
                        }
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag only if the loop was still meant to run,
                        // then leaves the loop either way.
                        if (coordinator.running.get()) Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        Logger.error("BtMouseIntercept 事件归约异常", t);
                        // Any other failure is logged and the coordinator is failed with
                        // INTERNAL_ERROR, but the loop keeps running while running is set.
                        coordinator.fail("INTERNAL_ERROR");
                    }
                }
                return;
            }
            default: {
                if (!coordinator.closed && coordinator.state.enabled && coordinator.isScreenOn()) {
                    coordinator.tryActivate();
                }
            }
        }
    }
}
