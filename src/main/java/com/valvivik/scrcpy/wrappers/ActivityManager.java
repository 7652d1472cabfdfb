package com.valvivik.scrcpy.wrappers;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.valvivik.scrcpy.util.Logger;

import java.lang.reflect.Method;

/**
 * Reflection wrapper over the system activity manager binder. Each method lookup is cached after
 * first use, except removeTask.
 */
public final class ActivityManager {

    private final IInterface manager;
    private Method startActivityAsUserMethod;
    private Method forceStopPackageMethod;

    private ActivityManager(IInterface manager) {
        this.manager = manager;
    }

    /**
     * Any reflection failure is rethrown as AssertionError rather than returned.
     */
    public static ActivityManager create() {
        try {
            Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
            Method getDefault = amnClass.getDeclaredMethod("getDefault");
            IInterface am = (IInterface) getDefault.invoke(null);
            return new ActivityManager(am);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Method getForceStopPackageMethod() throws NoSuchMethodException {
        if (forceStopPackageMethod == null) {
            // public void forceStopPackage(in String packageName, int userId)
            forceStopPackageMethod = manager.getClass().getMethod("forceStopPackage", String.class, int.class);
        }
        return forceStopPackageMethod;
    }

    /**
     * The parameter types must match the interface signature exactly and in this order. A mismatch
     * throws NoSuchMethodException, which startActivity logs and turns into a negative result.
     */
    private Method getStartActivityAsUserMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (startActivityAsUserMethod == null) {
            Class<?> iApplicationThreadClass = Class.forName("android.app.IApplicationThread");
            Class<?> profilerInfoClass = Class.forName("android.app.ProfilerInfo");
            
            startActivityAsUserMethod = manager.getClass().getMethod("startActivityAsUser",
                    // IApplicationThread caller
                    iApplicationThreadClass,
                    // String callingPackage
                    String.class,
                    // Intent intent
                    Intent.class,
                    // String resolvedType
                    String.class,
                    // IBinder resultTo
                    IBinder.class,
                    // String resultWho
                    String.class,
                    // int requestCode
                    int.class,
                    // int flags
                    int.class,
                    // ProfilerInfo profilerInfo
                    profilerInfoClass,
                    // Bundle options
                    Bundle.class,
                    // int userId
                    int.class);
        }
        return startActivityAsUserMethod;
    }

    /**
     * 启动 Activity（使用 Shell 身份）
     */
    public int startActivity(Intent intent) {
        return startActivity(intent, null);
    }

    /**
     * 启动 Activity（使用 Shell 身份和 Bundle 选项）
     */
    public int startActivity(Intent intent, android.os.Bundle options) {
        try {
            Method method = getStartActivityAsUserMethod();
            // The call is attributed to the shell package, with no caller thread, no result
            // receiver and no profiler.
            return (int) method.invoke(manager,
                    // caller
                    (Object) null,
                    // callingPackage
                    "com.android.shell",
                    // intent
                    intent,
                    // resolvedType
                    (String) null,
                    // resultTo
                    (IBinder) null,
                    // resultWho
                    (String) null,
                    // requestCode
                    0,
                    // flags
                    0,
                    // profilerInfo
                    (Object) null,
                    // options
                    options,
                    // userId (UserHandle.USER_CURRENT = -2)
                    -2);
        } catch (Throwable e) {
            Logger.error("ActivityManager.startActivity failed: " + e.getMessage());
            // Every failure, including a missing method or a remote exception, is logged and
            // returns a negative result, since 0 means success.
            return -1;
        }
    }

    /**
     * 强制停止应用
     */
    public void forceStopPackage(String packageName) {
        try {
            // Failures are only logged, so callers get no sign that the package was not stopped.
            Method method = getForceStopPackageMethod();
            // UserHandle.USER_CURRENT = -2
            method.invoke(manager, packageName, -2);
        } catch (Throwable e) {
            Logger.error("ActivityManager.forceStopPackage failed: " + e.getMessage());
        }
    }

    /**
     * 移除任务（关闭 Activity 任务）
     */
    public boolean removeTask(int taskId) {
        try {
            // Looked up on every call: the one-int signature first, then the two-int one with 0 as
            // the second argument. Any other failure returns false.
            Method method = manager.getClass().getMethod("removeTask", int.class);
            return (boolean) method.invoke(manager, taskId);
        } catch (NoSuchMethodException e) {
            // 尝试带第二个 int 参数的版本
            try {
                Method method = manager.getClass().getMethod("removeTask", int.class, int.class);
                return (boolean) method.invoke(manager, taskId, 0);
            } catch (Throwable e2) {
                Logger.warn("ActivityManager.removeTask failed: " + e2.getMessage());
                return false;
            }
        } catch (Throwable e) {
            Logger.warn("ActivityManager.removeTask failed: " + e.getMessage());
            return false;
        }
    }
}
