package com.valvivik.scrcpy.wrappers;

import android.content.Context;
import android.os.Build;
import android.view.Display;

import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

/**
 * 系统服务包装的入口（目前提供电源服务）。
 */
public final class ServiceManager {

    private static volatile PowerManager powerManager;

    private ServiceManager() {
    }

    public static PowerManager getPowerManager() {
        if (powerManager == null) {
            synchronized (ServiceManager.class) {
                if (powerManager == null) {
                    powerManager = new PowerManager();
                }
            }
        }
        return powerManager;
    }

    /**
     * 电源服务包装：查询屏幕是否亮起（可交互）。
     */
    public static final class PowerManager {

        private android.os.PowerManager manager() {
            return (android.os.PowerManager) FakeContext.get().getSystemService(Context.POWER_SERVICE);
        }

        public boolean isScreenOn(int displayId) {
            try {
                android.os.PowerManager pm = manager();
                // The default display's state is the device's interactive state; other displays are
                // asked one by one where the system supports it.
                if (displayId != Display.DEFAULT_DISPLAY && Build.VERSION.SDK_INT >= 34) {
                    return pm.isInteractive(displayId);
                }
                return pm.isInteractive();
            } catch (Throwable t) {
                Logger.error("PowerManager 查询屏幕状态失败 displayId=" + displayId + ": " + t.getMessage());
                return false;
            }
        }
    }
}
