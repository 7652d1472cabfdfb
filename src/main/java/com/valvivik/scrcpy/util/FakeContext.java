package com.valvivik.scrcpy.util;

import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 进程内的系统 Context：包装 ActivityThread 的应用或系统 Context，供 PackageManager 与系统服务调用使用。
 */
public final class FakeContext extends ContextWrapper {

    private static volatile FakeContext instance;

    private FakeContext(Context base) {
        super(base);
    }

    public static FakeContext get() {
        FakeContext current = instance;
        if (current == null) {
            synchronized (FakeContext.class) {
                if (instance == null) {
                    Context base = baseContext();
                    if (base == null) {
                        return null;
                    }
                    instance = new FakeContext(base);
                }
                current = instance;
            }
        }
        return current;
    }

    public static boolean isAvailable() {
        try {
            return get() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    private static Context baseContext() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null) {
            return null;
        }
        Context application = ActivityThread.currentApplication();
        return application != null ? application : thread.getSystemContext();
    }
}
