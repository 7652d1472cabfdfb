package com.valvivik.scrcpy.bluetoothmouse;

import app.input2.InputActionExecutor;

/**
 * 蓝牙鼠标的输入去向：primary 为输入动作执行器，secondary 为协调器的单元素持有数组（协调器创建后回填）。
 */
public final class CursorRoutingService {
    public final InputActionExecutor primary;
    public final BluetoothMouseInterceptCoordinator[] secondary;

    public CursorRoutingService(InputActionExecutor primary, BluetoothMouseInterceptCoordinator[] secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
