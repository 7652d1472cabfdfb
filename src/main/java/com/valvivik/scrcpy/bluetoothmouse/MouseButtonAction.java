/*
 * Actions a mouse button can map to, each carrying the Android key code it sends.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.view.KeyEvent;

public enum MouseButtonAction
{
    /**
     * IGNORE has no key code, so ButtonMappingConfig.resolveMapping returns null for any button
     * mapped to it.
     */
    IGNORE(null),
    BACK(KeyEvent.KEYCODE_BACK),
    HOME(KeyEvent.KEYCODE_HOME),
    MENU(KeyEvent.KEYCODE_MENU),
    DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
    ENTER(KeyEvent.KEYCODE_ENTER),
    DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
    DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    FORWARD(KeyEvent.KEYCODE_FORWARD),
    VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
    VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
    VOLUME_MUTE(KeyEvent.KEYCODE_VOLUME_MUTE),
    MEDIA_PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

    public final Integer keyCode;

    private MouseButtonAction(Integer keyCode)
    {
        this.keyCode = keyCode;
    }
}
