package com.valvivik.scrcpy.handler;

import android.os.IBinder;
import android.view.SurfaceControl;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import com.valvivik.scrcpy.util.Logger;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * screenOff / screenOn: sets the power mode of the built-in display panel (off or normal) while
 * the device keeps running, so capture and control go on with the panel dark.
 */
public final class PowerHandler implements MessageHandler {
    public static final String[] TYPES = {"screenOff", "screenOn"};
    private static final String TAG = "PowerHandler";
    public static final int POWER_MODE_OFF = 0;
    public static final int POWER_MODE_NORMAL = 2;

    @Override
    public void handle(MessageContext ctx) {
        boolean off = "screenOff".equals(ctx.type);
        boolean applied = off ? screenOff() : screenOn();
        if (!applied) {
            ctx.replyError("SCREEN_POWER_FAILED", off ? "关闭屏幕失败" : "点亮屏幕失败");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("screenOn", !off);
            ctx.replySuccess(data);
        } catch (Exception e) {
            ctx.replyError("SCREEN_POWER_FAILED", String.valueOf(e.getMessage()));
        }
    }

    public static boolean screenOff() {
        return setPowerMode(POWER_MODE_OFF);
    }

    public static boolean screenOn() {
        return setPowerMode(POWER_MODE_NORMAL);
    }

    public static boolean setPowerMode(int mode) {
        try {
            IBinder token = getBuiltInDisplayToken();
            if (token == null) {
                Logger.warn(TAG + " 未找到内置显示器 token，无法设置电源模式 mode=" + mode);
                return false;
            }
            SurfaceControl.setDisplayPowerMode(token, mode);
            Logger.info(TAG + " 显示器电源模式已设置 mode=" + mode);
            return true;
        } catch (Throwable e) {
            Logger.warn(TAG + " 设置显示器电源模式失败 mode=" + mode + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * API 29..33 have SurfaceControl.getInternalDisplayToken(), older releases
     * getBuiltInDisplay(0); newer ones take the first physical display id from DisplayControl.
     */
    public static IBinder getBuiltInDisplayToken() throws Exception {
        Class<?> surfaceControl = SurfaceControl.class;
        try {
            return (IBinder) surfaceControl.getMethod("getInternalDisplayToken").invoke(null);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            return (IBinder) surfaceControl.getMethod("getBuiltInDisplay", int.class).invoke(null, 0);
        } catch (NoSuchMethodException ignored) {
        }
        Class<?> displayControl = Class.forName("com.android.server.display.DisplayControl");
        long[] ids = (long[]) displayControl.getMethod("getPhysicalDisplayIds").invoke(null);
        if (ids == null || ids.length == 0) {
            return null;
        }
        Method getToken = displayControl.getMethod("getPhysicalDisplayToken", long.class);
        return (IBinder) getToken.invoke(null, ids[0]);
    }
}
