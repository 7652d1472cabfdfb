package com.valvivik.scrcpy.host;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/**
 * Host part of the test machine: the input service's injectInputEvent. On this API level
 * Robolectric leaves it to a service that refuses every event; here each injected event is kept
 * (a copy) and accepted, as the device's input dispatcher accepts it.
 */
@Implements(InputManager.class)
public class HostInputInjection extends ShadowInputManager {

    public static final List<InputEvent> INJECTED = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        INJECTED.add(event instanceof MotionEvent ? MotionEvent.obtain((MotionEvent) event) : new KeyEvent((KeyEvent) event));
        return true;
    }
}
