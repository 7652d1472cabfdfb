/*
 * Wires the Bluetooth mouse intercept coordinator to its native input backend, cursor routing,
 * settings files, startup stages and pointer speed reader, and picks the native library ABI folder
 * from the JVM architecture string. The coordinator is built last, so objects created before it
 * share a one-slot array that is filled once the coordinator exists.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.os.Build;

import app.input2.InputActionExecutor;
import app.dispatch.ClientManager;
import app.util.GatewayCallbacks;
import app.util.StartupStages;

import java.util.Locale;

/**
 * 蓝牙鼠标功能的装配根。
 */
public abstract class BluetoothMouseFactory {

    /**
     * 装配蓝牙鼠标拦截协调器及其全部后端。
     *
     * @param input 输入动作执行器
     * @param log   客户端管理端口
     * @return 拦截协调器
     */
    public static BluetoothMouseInterceptCoordinator createInterceptor(InputActionExecutor input,
                                                                       ClientManager log) {
        // One-slot holder shared by the store and the routing service; until the return statement
        // assigns it, any lookup through it sees null.
        BluetoothMouseInterceptCoordinator[] owner = new BluetoothMouseInterceptCoordinator[1];
        JniBluetoothMouseInput jni = new JniBluetoothMouseInput(new ElbeLorStore(owner));
        CursorRoutingService routing = new CursorRoutingService(input, owner);
        GatewayCallbacks stateSink = new GatewayCallbacks(log, 3);
        StartupStages stage7 = new StartupStages(7);
        StartupStages stage8 = new StartupStages(8);
        StartupStages stage9 = new StartupStages(9);
        StartupStages stage10 = new StartupStages(10);
        PointerSpeedProfileReader pointerSpeed =
                new PointerSpeedProfileReader(new ShellCommandRunner(), stage10);
        MouseButtonMappingManager mappingManager = new MouseButtonMappingManager(new MouseSettingsFile(2));
        MouseButtonDetector detector = new MouseButtonDetector();
        MouseSettingsStore motionSettings = new MouseSettingsStore(new MouseSettingsFile(0));
        // 协调器构造后回填 owner，供先行创建的回调对象取用
        return owner[0] = new BluetoothMouseInterceptCoordinator(routing, stateSink, jni,
                new MouseSettingsFile(1), new DeleteRequestHandler(0), new PointerWatchdog(),
                new ButtonStateTracker(), stage8, stage7, stage9, stage10,
                pointerSpeed, mappingManager, detector, motionSettings);
    }

    /**
     * 依 os.arch 选择原生库的 ABI 目录名。
     *
     * @return ABI 名（armeabi-v7a / arm64-v8a / x86 / x86_64），未知时沿用系统首选 ABI
     */
    public static String detectAbi() {
        // Lower-cased with the root locale; a missing property gives an empty string, which
        // matches no test and falls through to the device's first supported ABI.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Order matters: 64-bit names are tested before the looser substring tests they would also
        // pass, since "arm64" contains "arm" and "x86_64" contains "86".
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "arm64-v8a";
        }
        if (arch.contains("arm")) {
            return "armeabi-v7a";
        }
        if (arch.contains("x86_64") || arch.contains("amd64")) {
            return "x86_64";
        }
        if (arch.contains("86")) {
            return "x86";
        }
        return Build.SUPPORTED_ABIS[0];
    }
}
