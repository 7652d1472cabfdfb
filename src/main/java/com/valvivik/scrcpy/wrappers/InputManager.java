package com.valvivik.scrcpy.wrappers;

import android.hardware.input.InputManagerGlobal;
import android.os.Build;
import android.view.InputEvent;

import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

/**
 * 系统输入服务的包装：通过隐藏的 InputManager / InputManagerGlobal 注入输入事件、设置显示屏与指针图标。
 */
public final class InputManager {

    public static final int INJECT_INPUT_EVENT_MODE_ASYNC = 0;
    public static final int INJECT_INPUT_EVENT_MODE_WAIT_FOR_RESULT = 1;
    public static final int INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH = 2;

    private static volatile InputManager instance;

    private final InputManagerGlobal global;
    private final android.hardware.input.InputManager manager;

    private InputManager(InputManagerGlobal global, android.hardware.input.InputManager manager) {
        this.global = global;
        this.manager = manager;
    }

    /**
     * 返回共享实例；系统输入服务不可用时返回 null。
     */
    public static InputManager getInstance() {
        InputManager current = instance;
        if (current != null) {
            return current;
        }
        synchronized (InputManager.class) {
            if (instance == null) {
                android.hardware.input.InputManager manager = null;
                try {
                    manager = android.hardware.input.InputManager.getInstance();
                } catch (Throwable t) {
                    // Without a current application (app_process), the system context is asked instead.
                    try {
                        manager = FakeContext.get().getSystemService(android.hardware.input.InputManager.class);
                    } catch (Throwable ignored) {
                    }
                }
                if (manager != null) {
                    instance = new InputManager(null, manager);
                } else if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        instance = new InputManager(InputManagerGlobal.getInstance(), null);
                    } catch (Throwable t) {
                        Logger.error("InputManager 获取系统输入服务失败: " + t.getMessage());
                        return null;
                    }
                } else {
                    Logger.error("InputManager 获取系统输入服务失败");
                    return null;
                }
            }
            return instance;
        }
    }

    public boolean injectInputEvent(InputEvent event, int mode) {
        try {
            Logger.debug("InputManager 注入 mode=" + mode + " " + event);
            if (global != null) {
                return global.injectInputEvent(event, mode);
            }
            return manager.injectInputEvent(event, mode);
        } catch (Throwable t) {
            Logger.error("InputManager 注入输入事件失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * 设置事件的目标显示屏；失败时返回 false。
     */
    public static boolean setDisplayId(InputEvent event, int displayId) {
        try {
            event.setDisplayId(displayId);
            return true;
        } catch (Throwable t) {
            Logger.error("InputManager 设置 displayId 失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * 设置鼠标指针图标类型（PointerIcon.TYPE_*）；失败时返回 false。
     */
    public boolean setPointerIconType(int iconType) {
        try {
            android.hardware.input.InputManager im = manager != null
                    ? manager : FakeContext.get().getSystemService(android.hardware.input.InputManager.class);
            im.setPointerIconType(iconType);
            return true;
        } catch (Throwable t) {
            Logger.error("InputManager 设置指针图标失败 type=" + iconType + ": " + t.getMessage());
            return false;
        }
    }
}
