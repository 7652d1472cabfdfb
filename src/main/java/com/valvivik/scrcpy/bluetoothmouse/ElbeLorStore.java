/*
 * Wraps one holder object whose type depends on the constructor used. Around it sit helpers for
 * Bluetooth mouse output: reading cursor appearance settings from a properties file, posting tasks
 * to the main looper, injecting mouse scroll events and resetting touch state. Instance methods
 * cast holder to the type they need, so loadAppearance needs the file-store holder and
 * postToMainThread the Handler from mode 1. The static helpers use shared singletons:
 * PointerState, InputManager, CursorManager and TouchController. Settings loading validates
 * strictly, and on any read or parse error it quarantines the file and falls back to revision 1 at
 * scale 1.0.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import input.PointerState;
import app.input.TouchController;
import persistence.PropertiesFile;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.wrappers.InputManager;
import elbelor.ElbeLorSettings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ElbeLorStore implements Marker, MouseOutputListener
{
    /**
     * A PropertiesFile, Handler, ConcurrentHashMap or ThreadLocal, depending on the constructor
     * used.
     */
    public final Object holder;

    /**
     * Opens and prepares the appearance settings file under the given directories.
     */
    public ElbeLorStore(File stateDirectory, File settingsDirectory)
    {
        this(openSettingsStore(stateDirectory, settingsDirectory));
    }

    public ElbeLorStore(int mode)
    {
        this(createHolder(mode));
    }

    public ElbeLorStore(Object holder)
    {
        this.holder = holder;
    }

    // The mode picks what the holder wraps; any other mode opens the settings file store.
    private static Object createHolder(int mode)
    {
        switch (mode)
        {
            case 1:
                return new Handler(Looper.getMainLooper());
            case 3:
                return new ConcurrentHashMap();
            case 4:
                return new ThreadLocal();
            default:
                // Uses the runtime root as the state directory and its valvivik/settings
                // subdirectory as the settings directory.
                return openSettingsStore(new File(RuntimePaths.get().getRuntimeRoot()),
                        new File(RuntimePaths.get().getRuntimeRoot(), "valvivik/settings"));
        }
    }

    private static PropertiesFile openSettingsStore(File stateDirectory, File settingsDirectory)
    {
        PropertiesFile store = new PropertiesFile(
                "ElbeLorStore",
                stateDirectory,
                settingsDirectory,
                "cursor-appearance-settings.properties");
        // prepare() runs once here, before any read of the store.
        store.prepare();
        return store;
    }

    /**
     * Synchronized so that concurrent loads, and the quarantine on failure, don't interleave on
     * one store.
     */
    public synchronized ElbeLorSettings loadAppearance()
    {
        try
        {
            Properties properties = ((PropertiesFile) holder).readProperties();
            // A null read returns defaults without quarantining: revision 1, defaults version 1,
            // scale 1.0.
            if (properties == null)
            {
                return new ElbeLorSettings(1L, 1, 1.0);
            }
            // Validates before parsing: exactly the four keys, schemaVersion equal to 1, and a
            // positive revision and defaults version. For example, settingsRevision=0 throws,
            // which leads to quarantine.
            requireCompleteProperties(properties);
            int schemaVersion = parsePositiveInt(properties.getProperty("schemaVersion"));
            if (schemaVersion != 1)
            {
                throw new IllegalArgumentException("schemaVersion");
            }
            long revision = parsePositiveLong(properties.getProperty("settingsRevision"));
            int defaultsVersion = parsePositiveInt(properties.getProperty("defaultsVersion"));
            // The scale is only parsed here, with no range check.
            double scale = Double.parseDouble(properties.getProperty("cursorHaloScale"));
            ElbeLorSettings settings =
                    new ElbeLorSettings(revision, defaultsVersion, scale);
            Logger.info("ElbeLorStore 配置加载 revision=" + revision
                    + " cursorHaloScale=" + settings.cursorHaloScale);
            return settings;
        }
        catch (IOException | RuntimeException e)
        {
            // Any IOException or runtime failure, NumberFormatException included, moves the file
            // aside through quarantine and returns the same defaults as a missing file.
            Logger.error("ElbeLorStore 配置损坏，隔离并回退 100%: " + e.getMessage());
            ((PropertiesFile) holder).quarantine();
            return new ElbeLorSettings(1L, 1, 1.0);
        }
    }

    /**
     * Works only on a store built with mode 1; any other holder makes the cast throw
     * ClassCastException.
     */
    public void postToMainThread(Runnable task)
    {
        ((Handler) holder).post(task);
    }

    public static boolean isCursorInitialized()
    {
        return CursorManager.getInstance().isInitialized();
    }

    /**
     * Zero on both axes returns true without injecting anything. Otherwise it writes into the
     * first coords of the shared PointerState and builds one ACTION_SCROLL mouse event at the
     * current uptime. It then injects the event on displayId and recycles it.
     */
    public static boolean injectScroll(int x, int y, int vertical, int horizontal, int displayId)
    {
        PointerState pointer = PointerState.INSTANCE;
        if (vertical == 0 && horizontal == 0) return true;
        InputManager inputManager = InputManager.getInstance();
        if (inputManager == null)
        {
            Logger.error("MouseScrollController InputManager 不可用");
            return false;
        }
        pointer.coords[0].x = x;
        pointer.coords[0].y = y;
        pointer.coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vertical);
        pointer.coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(
                now,
                now,
                MotionEvent.ACTION_SCROLL,
                1,
                pointer.properties,
                pointer.coords,
                0,
                0,
                1.0f,
                1.0f,
                0,
                0,
                InputDevice.SOURCE_MOUSE,
                0);
        boolean success;
        try
        {
            // The finally block recycles the event even if setting the display or injecting
            // throws.
            InputManager.setDisplayId(event, displayId);
            success = inputManager.injectInputEvent(event, 1);
        }
        finally
        {
            event.recycle();
        }
        if (!success)
        {
            Logger.error("MouseScrollController 滚轮注入失败 vertical=" + vertical
                    + " horizontal=" + horizontal + " displayId=" + displayId);
            return false;
        }
        // pointer.down serves as a log-once flag: a success while it is false logs and sets it,
        // and later successes stay silent while it stays true.
        if (!pointer.down)
        {
            pointer.down = true;
            Logger.info("MouseScrollController 标准鼠标滚轮已恢复，后续成功事件不再重复记录 vertical="
                    + vertical + " horizontal=" + horizontal + " displayId=" + displayId);
        }
        return true;
    }

    /**
     * Drops touch state without sending any touch-up event; only the controller's keep-alive and
     * fields are reset.
     */
    public static void resetTouchState()
    {
        TouchController controller = TouchController.getInstance();
        controller.cancelKeepAlive();
        controller.touching = false;
        controller.activeDisplayId = 0;
        Logger.debug("TouchController 触摸状态已重置");
    }

    /**
     * Rejects extra keys as well as missing ones: the size must be exactly 4 and each expected key
     * must be present.
     */
    public static void requireCompleteProperties(Properties properties)
    {
        if (properties.size() != 4
                || !properties.containsKey("schemaVersion")
                || !properties.containsKey("settingsRevision")
                || !properties.containsKey("defaultsVersion")
                || !properties.containsKey("cursorHaloScale"))
        {
            throw new IllegalArgumentException("配置字段不完整或含未知字段");
        }
    }

    /**
     * Both parsers throw NumberFormatException on non-numeric text and IllegalArgumentException on
     * zero or negative values; loadAppearance catches either.
     */
    private static int parsePositiveInt(String value)
    {
        int parsed = Integer.parseInt(value);
        if (parsed <= 0) throw new IllegalArgumentException("非正整数");
        return parsed;
    }

    public static long parsePositiveLong(String value)
    {
        long parsed = Long.parseLong(value);
        if (parsed <= 0) throw new IllegalArgumentException("非正整数");
        return parsed;
    }

}
