package com.valvivik.scrcpy.util;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.valvivik.scrcpy.wrappers.InputManager;

/**
 * 按键注入：对一个 Android 键码依次注入 DOWN 与 UP。
 */
public final class KeyEventHelper {

    private KeyEventHelper() {
    }

    public static boolean injectKeyCode(Integer keyCode) {
        if (keyCode == null) {
            return false;
        }
        InputManager im = InputManager.getInstance();
        if (im == null) {
            Logger.error("KeyEventHelper InputManager 不可用");
            return false;
        }
        long now = SystemClock.uptimeMillis();
        return inject(im, now, KeyEvent.ACTION_DOWN, keyCode)
                && inject(im, now, KeyEvent.ACTION_UP, keyCode);
    }

    private static boolean inject(InputManager im, long downTime, int action, int keyCode) {
        KeyEvent event = new KeyEvent(downTime, SystemClock.uptimeMillis(), action, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        boolean ok = im.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        if (!ok) {
            Logger.warn("KeyEventHelper 注入失败 keyCode=" + keyCode + " action=" + action);
        }
        return ok;
    }
}
