package com.valvivik.scrcpy.host;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/**
 * Host part of the test machine: the device's input service. It accepts every injected event, as
 * the system does for a caller holding INJECT_EVENTS, and keeps a copy of each in arrival order so
 * that a test can read what the server injected.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class HostInputService extends ShadowInputManagerGlobal {

    private static final List<InputEvent> INJECTED = new ArrayList<>();

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        synchronized (INJECTED) {
            INJECTED.add(event.copy());
            INJECTED.notifyAll();
        }
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowInputManagerGlobal.reset();
        clear();
    }

    /** Forgets the events injected so far. */
    public static void clear() {
        synchronized (INJECTED) {
            INJECTED.clear();
        }
    }

    /** Waits until at least count events were injected (or timeoutMs passed) and returns them all. */
    public static List<InputEvent> await(int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (INJECTED) {
            long left;
            while (INJECTED.size() < count && (left = deadline - System.currentTimeMillis()) > 0) {
                INJECTED.wait(left);
            }
            return new ArrayList<>(INJECTED);
        }
    }
}
