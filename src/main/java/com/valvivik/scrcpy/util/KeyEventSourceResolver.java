package com.valvivik.scrcpy.util;

import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * The input source a key event is injected with, chosen from its key code.
 */
public final class KeyEventSourceResolver {

    private KeyEventSourceResolver() {
    }

    public static int resolve(int keyCode) {
        if (KeyEvent.isGamepadButton(keyCode)) {
            return InputDevice.SOURCE_GAMEPAD;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return InputDevice.SOURCE_DPAD;
            default:
                return InputDevice.SOURCE_KEYBOARD;
        }
    }
}
