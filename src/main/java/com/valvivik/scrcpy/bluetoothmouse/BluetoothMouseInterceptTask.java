/*
 * Runs one of three unrelated background jobs chosen by taskKind, casting target, argument and
 * flag to the types that job needs. Kind 0 saves the enabled setting for mouse interception, then
 * starts or stops interception and reports to an InterceptResultListener. Kind 1 forwards a
 * runtime-ready notice to a GatewayWorkerSupervisor, and every other kind asks a
 * RemoteRuntimeManager to repair from a URL. Callers must pair taskKind with matching object
 * types, or the casts throw ClassCastException.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeInfo;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按任务种类分派的后台任务。
 */
public final class BluetoothMouseInterceptTask implements Runnable {
    /**
     * What target, argument and flag mean depends on taskKind; each branch of run casts them.
     */
    public final Object target;
    public final Object argument;
    public final boolean flag;
    public final int taskKind;

    public BluetoothMouseInterceptTask(Object target, Object argument, boolean flag, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                final BluetoothMouseInterceptCoordinator coordinator = (BluetoothMouseInterceptCoordinator) target;
                final InterceptResultListener listener = (InterceptResultListener) argument;
                final boolean enabled = flag;
                BluetoothMouseInterceptCoordinator.InterceptException error = null;
                // A closing coordinator rejects any change. Enabling is rejected when interception
                // is unsupported, but disabling still proceeds.
                if (coordinator.closed) {
                    error = new BluetoothMouseInterceptCoordinator.InterceptException(
                            "INTERNAL_ERROR", "服务正在关闭"
                    );
                } else if (enabled && !coordinator.state.supported) {
                    error = new BluetoothMouseInterceptCoordinator.InterceptException(
                            "NATIVE_LIBRARY_UNAVAILABLE",
                            "当前服务不支持外接鼠标拦截"
                    );
                } else {
                    final boolean persisted;
                    // Saving and reading back happen under deviceGuard, so another writer
                    // synchronizing on it cannot slip in between them.
                    synchronized (coordinator.deviceGuard) {
                        final Properties properties = new Properties();
                        properties.setProperty(
                                "enabled",
                                Boolean.toString(enabled)
                        );
                        // The save counts only if saveProperties returns true and isEnabled then
                        // reports the requested value.
                        persisted = coordinator.deviceGuard.store.saveProperties(
                                properties,
                                "Otter 蓝牙鼠标拦截设置"
                        ) && coordinator.deviceGuard.isEnabled() == enabled;
                    }
                    if (persisted) {
                        // State changes only when the saved value differs from the current state;
                        // saving the value already in effect still reports success.
                        if (!enabled && coordinator.state.enabled) {
                            coordinator.abort("disabled", "", false);
                        } else if (enabled && !coordinator.state.enabled) {
                            // Publishes activating before tryActivate, so listeners see progress
                            // first.
                            coordinator.publishState(true, false, "activating", false, "");
                            coordinator.tryActivate();
                        }
                        listener.onSuccess(coordinator.state);
                        return;
                    } else {
                        // After a failed save, the current enabled, active and pointer-hidden
                        // values are kept and only the status and code change.
                        coordinator.publishState(
                                coordinator.state.enabled,
                                coordinator.state.active,
                                "error",
                                coordinator.state.nativePointerHidden,
                                "PERSISTENCE_FAILED"
                        );
                        error = new BluetoothMouseInterceptCoordinator.InterceptException(
                                "PERSISTENCE_FAILED",
                                "电视端设置保存失败"
                        );
                    }
                }
                // Reached only on the error paths, because success returns right after onSuccess.
                listener.onError(error);
                return;
            }
            case 1: {
                final GatewayWorkerSupervisor supervisor = (GatewayWorkerSupervisor) target;
                final RuntimeInfo runtime = (RuntimeInfo) argument;
                final boolean restart = flag;
                supervisor.applyRuntimeReady(runtime, restart);
                return;
            }
            default: {
                final RemoteRuntimeManager manager = (RemoteRuntimeManager) target;
                final String url = (String) argument;
                final boolean global = flag;
                // The preparing flag is cleared in finally, so it is reset even when requestRepair
                // throws.
                final AtomicBoolean preparing = manager.preparing;
                try {
                    manager.requestRepair(url, global);
                } finally {
                    preparing.set(false);
                }
                return;
            }
        }
    }
}
