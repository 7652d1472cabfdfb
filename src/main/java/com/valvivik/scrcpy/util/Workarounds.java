package com.valvivik.scrcpy.util;

import android.app.ActivityThread;
import android.os.Looper;

/**
 * app_process 进程没有 ActivityThread：在此准备一个，使系统 Context（FakeContext）可用。
 */
public final class Workarounds {

    private static volatile boolean initialized;

    private Workarounds() {
    }

    public static synchronized void apply() {
        if (initialized) {
            return;
        }
        if (ActivityThread.currentActivityThread() == null) {
            if (Looper.getMainLooper() == null) {
                Looper.prepareMainLooper();
            }
            ActivityThread.systemMain();
        }
        initialized = ActivityThread.currentActivityThread() != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
