package com.valvivik.scrcpy.bluetoothmouse;

import app.input2.InputActionExecutor;

/**
 * 蓝牙鼠标的输入去向：input 为输入动作执行器，coordinatorHolder 为协调器的单元素持有数组（协调器创建后回填）。
 */
public final class CursorRoutingService {
    public final InputActionExecutor input;
    public final BluetoothMouseInterceptCoordinator[] coordinatorHolder;

    public CursorRoutingService(InputActionExecutor input, BluetoothMouseInterceptCoordinator[] coordinatorHolder) {
        this.input = input;
        this.coordinatorHolder = coordinatorHolder;
    }
}
