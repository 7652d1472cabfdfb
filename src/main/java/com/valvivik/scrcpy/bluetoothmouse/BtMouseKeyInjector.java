package com.valvivik.scrcpy.bluetoothmouse;

import android.view.KeyEvent;
import android.view.PointerIcon;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.InputManager;

/**
 * 蓝牙鼠标的按键注入与系统指针恢复（通过 InputManager）。
 */
public final class BtMouseKeyInjector {

    /**
     * Returns false without injecting when no InputManager is available.
     */
    public static boolean injectKeyEvent(HidReport report) {
        InputManager inputManager = InputManager.getInstance();
        final int keyCode = report.keyCode;
        if (inputManager == null) {
            Logger.error("BtMouseKey InputManager 不可用 keyCode=" + keyCode);
            return false;
        }
        KeyEvent event = new KeyEvent(report.downTime, report.eventTime, report.action, report.keyCode,
                report.repeat, report.metaState, -1, report.scanCode, report.flags, report.source);
        boolean injected = inputManager.injectInputEvent(event, 1);
        if (!injected) {
            Logger.error("BtMouseKey 注入失败 action=" + report.action
                    + " keyCode=" + keyCode
                    + " scanCode=" + report.scanCode);
        }
        return injected;
    }

    public void resetPointerIcon() {
        // 恢复默认指针图标。
        InputManager inputManager = InputManager.getInstance();
        if (inputManager != null) {
            inputManager.setPointerIconType(PointerIcon.TYPE_DEFAULT);
        }
    }
}
