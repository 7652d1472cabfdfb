/*
 * Reads display properties from the framework's DisplayManagerGlobal object through reflection,
 * chooses a target display for the flying mouse, and creates mirroring virtual displays by trying
 * several reflective and public overloads in turn. One instance is shared through getInstance, and
 * the Method and Constructor handles it needs are looked up lazily and kept in fields. Display
 * data flows from getDisplayIds and getDisplayInfo into TargetDisplay snapshots, from which the
 * manual or score-based automatic selection picks one, with default-display ScreenInfo as the last
 * fallback. The default display's ScreenInfo and the chosen target stay cached until
 * invalidateCache, and setFlyingMouseTargetDisplay switches between manual and auto mode and
 * reselects at once. When getDisplayInfo cannot be used, the screen size comes from parsing the
 * output of the wm size shell command.
 */
package com.valvivik.scrcpy.wrappers;

import app.util.GatewayUtils;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DisplayManager包装类
 * 提供屏幕信息获取和虚拟显示创建功能
 */
public final class DisplayManager {
    /**
     * 默认显示ID
     */
    public static final int DEFAULT_DISPLAY = 0;
    /**
     * Type codes used as defaults when a display's info object has no readable type field; only
     * the external code feeds the external flag and so the score.
     */
    private static final int DISPLAY_TYPE_INTERNAL = 1;
    private static final int DISPLAY_TYPE_EXTERNAL = 2;
    
    /**
     * Volatile for the double-checked locking in getInstance; it stays null when create fails, so
     * each later getInstance call tries again.
     */
    private static volatile DisplayManager instance;
    /**
     * Matches the first WIDTHxHEIGHT pair on a line, so "Physical size: 1080x2400" yields groups
     * 1080 and 2400.
     */
    private static final Pattern WM_SIZE_PATTERN = Pattern.compile("(\\d+)x(\\d+)");

    /**
     * The object returned by DisplayManagerGlobal.getInstance; getDisplayIds, getDisplayInfo and
     * the step 2 createVirtualDisplay call are all invoked on it.
     */
    private final Object manager;
    /**
     * Holds only the default display's result; non-default requests are read fresh on each call.
     */
    private volatile ScreenInfo cachedScreenInfo;
    /**
     * Read without a lock on the fast path of getFlyingMouseTargetDisplay and written only inside
     * synchronized code; null means the next lookup rescans the displays.
     */
    private volatile TargetDisplay cachedFlyingMouseTargetDisplay;
    /**
     * Null means auto mode; a non-null id makes selection try that display first.
     */
    private volatile Integer flyingMouseManualTargetDisplayId;

    // 反射方法缓存（避免重复 getMethod）
    private Method getDisplayInfoMethod;
    private Method getDisplayIdsMethod;
    private Constructor<android.hardware.display.DisplayManager> displayManagerConstructor;
    /**
     * Built once from FakeContext and reused as the receiver for non-static reflective calls and
     * for the public API in step 4 of createVirtualDisplay.
     */
    private android.hardware.display.DisplayManager displayManagerInstance;
    private Method createVirtualDisplayMirrorMethod;
    private Method createVirtualDisplayMirrorWithFlagsMethod;
    private Method managerCreateVirtualDisplayMirrorMethod;

    /**
     * These getters are synchronized so concurrent callers see one lookup; when getMethod throws,
     * the field stays null and the next call looks it up again.
     */
    private synchronized Method getGetDisplayInfoMethod() throws NoSuchMethodException {
        if (getDisplayInfoMethod == null) {
            getDisplayInfoMethod = manager.getClass().getMethod("getDisplayInfo", int.class);
        }
        return getDisplayInfoMethod;
    }

    private synchronized Method getGetDisplayIdsMethod() throws NoSuchMethodException {
        if (getDisplayIdsMethod == null) {
            getDisplayIdsMethod = manager.getClass().getMethod("getDisplayIds");
        }
        return getDisplayIdsMethod;
    }

    private synchronized Constructor<android.hardware.display.DisplayManager> getDisplayManagerConstructor() throws NoSuchMethodException {
        if (displayManagerConstructor == null) {
            // setAccessible lets the Context constructor be invoked even when it is not public.
            displayManagerConstructor = android.hardware.display.DisplayManager.class.getDeclaredConstructor(Context.class);
            displayManagerConstructor.setAccessible(true);
        }
        return displayManagerConstructor;
    }

    /**
     * Throws IllegalStateException when FakeContext.get returns null; nothing is cached then, so a
     * later call retries.
     */
    private synchronized android.hardware.display.DisplayManager getDisplayManagerInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (displayManagerInstance == null) {
            Context context = FakeContext.get();
            if (context == null) {
                throw new IllegalStateException("FakeContext 不可用");
            }
            displayManagerInstance = getDisplayManagerConstructor().newInstance(context);
        }
        return displayManagerInstance;
    }

    private synchronized Method getCreateVirtualDisplayMirrorMethod() throws NoSuchMethodException {
        if (createVirtualDisplayMirrorMethod == null) {
            createVirtualDisplayMirrorMethod = android.hardware.display.DisplayManager.class.getMethod(
                "createVirtualDisplay",
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class
            );
        }
        return createVirtualDisplayMirrorMethod;
    }

    /**
     * The six-argument overload adds a flags int and is resolved on the framework DisplayManager
     * class, not on manager.
     */
    private synchronized Method getCreateVirtualDisplayMirrorWithFlagsMethod() throws NoSuchMethodException {
        if (createVirtualDisplayMirrorWithFlagsMethod == null) {
            createVirtualDisplayMirrorWithFlagsMethod = android.hardware.display.DisplayManager.class.getMethod(
                "createVirtualDisplay",
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class,
                int.class
            );
        }
        return createVirtualDisplayMirrorWithFlagsMethod;
    }

    /**
     * Resolved on manager's own class, so step 2 of createVirtualDisplay calls the global object's
     * overload directly.
     */
    private synchronized Method getManagerCreateVirtualDisplayMirrorMethod() throws NoSuchMethodException {
        if (managerCreateVirtualDisplayMirrorMethod == null) {
            managerCreateVirtualDisplayMirrorMethod = manager.getClass().getMethod(
                "createVirtualDisplay",
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class
            );
        }
        return managerCreateVirtualDisplayMirrorMethod;
    }

    /**
     * Instances come only from create, which supplies the DisplayManagerGlobal object.
     */
    private DisplayManager(Object manager) {
        this.manager = manager;
    }

    /**
     * Immutable snapshot of one display; the derived fields are computed once in the constructor
     * from the raw values passed in.
     */
    public static final class TargetDisplay {
        public final int displayId;
        public final int layerStack;
        public final int width;
        public final int height;
        public final int rotation;
        public final int type;
        public final int state;
        public final int densityDpi;
        public final float densityScale;
        public final String name;
        public final boolean landscape;
        public final boolean external;
        public final boolean valid;
        /**
         * Used only by the automatic selection to compare valid candidates.
         */
        private final int score;

        private TargetDisplay(int displayId, int layerStack, int width, int height, int rotation,
                              int type, int state, int densityDpi, String name) {
            this.displayId = displayId;
            this.layerStack = layerStack;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.type = type;
            this.state = state;
            // A non-positive dpi becomes 160, giving a scale of 1.0; a dpi of 480 gives
            // densityScale 3.0.
            this.densityDpi = densityDpi > 0 ? densityDpi : 160;
            this.densityScale = this.densityDpi / 160.0f;
            this.name = name != null ? name : "display-" + displayId;
            this.landscape = width >= height;
            // Any non-default display id counts as external even when its type code is internal,
            // so display 2 with type 1 still gets the external bonus.
            this.external = type == DISPLAY_TYPE_EXTERNAL || displayId != DEFAULT_DISPLAY;
            // Both manual and automatic selection skip displays that are not valid, so a display
            // that is off or has no size is never chosen from the candidate list.
            this.valid = width > 0 && height > 0 && state == Display.STATE_ON;
            // Must run last because calculateScore reads valid, external, width and height.
            this.score = calculateScore();
        }

        public String toLogString() {
            return GatewayUtils.appendAndGet(new StringBuilder("{id=").append(displayId)
                    .append(", layerStack=").append(layerStack)
                    .append(", size=").append(width).append("x").append(height)
                    .append(", rotation=").append(rotation)
                    .append(", type=").append(type)
                    .append(", state=").append(state)
                    .append(", densityDpi=").append(densityDpi)
                    .append(", external=").append(external)
                    .append(", valid=").append(valid)
                    .append(", name="), name, "}");
        }

        /**
         * Valid adds 1000, external 500, the default id 100, plus the pixel count divided by
         * 100000 capped at 200; a valid external 1920x1080 display scores 1000+500+20=1520, while
         * a valid default 1080x2400 display scores 1000+100+25=1125, so the external one wins.
         */
        private int calculateScore() {
            int value = 0;
            if (valid) {
                value += 1000;
            }
            if (external) {
                value += 500;
            }
            if (displayId == DEFAULT_DISPLAY) {
                value += 100;
            }
            value += Math.min(width * height / 100000, 200);
            return value;
        }

        /**
         * Builds a snapshot from ScreenInfo when no real candidate exists: layerStack equals the
         * display id, rotation is 0 and the state is forced on, so it is valid whenever the
         * ScreenInfo size is positive.
         */
        private static TargetDisplay fromFallback(int displayId, ScreenInfo screenInfo) {
            return new TargetDisplay(
                    displayId,
                    displayId,
                    screenInfo.width,
                    screenInfo.height,
                    0,
                    displayId == DEFAULT_DISPLAY ? DISPLAY_TYPE_INTERNAL : DISPLAY_TYPE_EXTERNAL,
                    Display.STATE_ON,
                    screenInfo.densityDpi,
                    "fallback-" + displayId
            );
        }
    }

    /**
     * Returned by setFlyingMouseTargetDisplay; applied is true only when a target was found
     * without falling back from manual to auto, and fallbackReason is never null.
     */
    public static final class TargetSelectionResult {
        public final String mode;
        public final Integer requestedDisplayId;
        public final TargetDisplay targetDisplay;
        public final boolean applied;
        public final boolean fallbackToAuto;
        public final String fallbackReason;

        private TargetSelectionResult(String mode, Integer requestedDisplayId, TargetDisplay targetDisplay,
                                      boolean applied, boolean fallbackToAuto, String fallbackReason) {
            this.mode = mode;
            this.requestedDisplayId = requestedDisplayId;
            this.targetDisplay = targetDisplay;
            this.applied = applied;
            this.fallbackToAuto = fallbackToAuto;
            this.fallbackReason = fallbackReason != null ? fallbackReason : "";
        }
    }

    /**
     * Returns a one-element array with the default display when the reflective call fails or does
     * not return an int array.
     */
    private int[] getDisplayIds() {
        try {
            Object value = getGetDisplayIdsMethod().invoke(manager);
            if (value instanceof int[]) {
                return (int[]) value;
            }
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder("获取 displayIds 失败，回退默认显示器: "));
        }
        return new int[]{DEFAULT_DISPLAY};
    }

    /**
     * Returns null when there is no info object, the logical size is not positive, or any
     * reflective step throws; optional fields fall back to the defaults passed to getIntField and
     * getStringField.
     */
    private TargetDisplay getTargetDisplayInfo(int displayId) {
        try {
            Object info = getDisplayInfoObject(displayId);
            if (info == null) {
                return null;
            }
            Class<?> clazz = info.getClass();
            // Width and height default to 0, so a missing size field makes this display be dropped
            // from the candidates.
            int width = getIntField(clazz, info, "logicalWidth", 0);
            int height = getIntField(clazz, info, "logicalHeight", 0);
            if (width <= 0 || height <= 0) {
                return null;
            }
            int logicalDensityDpi = getIntField(clazz, info, "logicalDensityDpi", 160);
            int layerStack = getIntField(clazz, info, "layerStack", displayId);
            int rotation = getIntField(clazz, info, "rotation", 0);
            // Without a type field, display 0 is treated as internal and any other id as external.
            int type = getIntField(clazz, info, "type", displayId == DEFAULT_DISPLAY ? DISPLAY_TYPE_INTERNAL : DISPLAY_TYPE_EXTERNAL);
            int state = getIntField(clazz, info, "state", Display.STATE_ON);
            String name = getStringField(clazz, info, "name", "display-" + displayId);
            return new TargetDisplay(displayId, layerStack, width, height, rotation, type, state, logicalDensityDpi, name);
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder("读取 display 信息失败 displayId=").append(displayId)
                    .append(": "));
            return null;
        }
    }

    private Object getDisplayInfoObject(int displayId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return getGetDisplayInfoMethod().invoke(manager, displayId);
    }

    /**
     * Any failure, such as a missing field or a type getInt cannot convert, yields defaultValue;
     * getDeclaredField only sees fields declared on the info object's own class.
     */
    private int getIntField(Class<?> clazz, Object info, String fieldName, int defaultValue) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(info);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A field that exists but holds null also yields defaultValue.
     */
    private String getStringField(Class<?> clazz, Object info, String fieldName, String defaultValue) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(info);
            return value != null ? value.toString() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns 0 when the info object is null or any reflective step throws.
     */
    public int getDisplayLayerStack(int displayId) {
        try {
            Object info = getDisplayInfoObject(displayId);
            if (info == null) {
                return 0;
            }

            Field layerStackField = info.getClass().getDeclaredField("layerStack");
            return layerStackField.getInt(info);
        } catch (Exception e) {
            // 如果反射失败，返回默认值 0
            GatewayUtils.logWarnException(e, new StringBuilder("获取 display layerStack 失败，使用默认值0: "));
            return 0;
        }
    }

    /**
     * 获取显示旋转角度
     *
     * @param displayId Display ID
     * @return 旋转角度（Surface.ROTATION_*）
     */
    public int getDisplayRotation(int displayId) {
        try {
            // Uses the same cached getDisplayInfo handle as the other readers; a null info object
            // also maps to ROTATION_0.
            Object info = getDisplayInfoObject(displayId);
            if (info == null) {
                return Surface.ROTATION_0;
            }

            Field rotationField = info.getClass().getDeclaredField("rotation");
            return rotationField.getInt(info);
        } catch (Exception e) {
            // 如果反射失败，默认返回 ROTATION_0
            GatewayUtils.logWarnException(e, new StringBuilder("获取 display rotation 失败，使用默认值0: "));
            return Surface.ROTATION_0;
        }
    }

    /**
     * 获取DisplayManager单例
     *
     * @return DisplayManager实例，创建失败时为null
     */
    public static DisplayManager getInstance() {
        // Double-checked locking on the volatile field; if create returns null, instance stays
        // null and the caller must handle a null result.
        if (instance == null) {
            synchronized (DisplayManager.class) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }

    /**
     * 创建DisplayManager实例
     *
     * @return DisplayManager实例
     */
    private static DisplayManager create() {
        try {
            // DisplayManagerGlobal.getInstance is static, so it is invoked with a null receiver.
            Class<?> clazz = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Method method = clazz.getDeclaredMethod("getInstance");
            Object result = method.invoke(null);
            return new DisplayManager(result);
        } catch (ReflectiveOperationException e) {
            Logger.error("创建 DisplayManager 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 清除屏幕信息和飞鼠目标显示器缓存
     */
    public void invalidateCache() {
        // Leaves the manual display id and the cached reflection handles in place, so the next
        // target lookup rescans with the same mode.
        cachedScreenInfo = null;
        cachedFlyingMouseTargetDisplay = null;
    }

    /**
     * 获取默认显示器的屏幕信息
     *
     * @return 屏幕信息
     */
    public ScreenInfo getScreenInfo() {
        return getScreenInfo(DEFAULT_DISPLAY);
    }

    /**
     * 获取屏幕信息（默认显示器结果带缓存）
     *
     * @param displayId 显示ID
     * @return 屏幕信息
     */
    public ScreenInfo getScreenInfo(int displayId) {
        // 如果请求默认显示且有缓存，直接返回
        if (displayId == DEFAULT_DISPLAY && cachedScreenInfo != null) {
            return cachedScreenInfo;
        }

        ScreenInfo result;
        try {
            // 通过反射调用 getDisplayInfo
            Method method = getGetDisplayInfoMethod();
            Object displayInfo = method.invoke(manager, displayId);
            
            if (displayInfo == null) {
                // getDisplayInfo 返回 null，使用备选方案
                Logger.warn("getDisplayInfo 返回 null，使用备选方案 wm size");
                result = getScreenInfoFromWmSize();
            } else {
                Class<?> infoClass = displayInfo.getClass();
                
                // These two fields have no fallback: a missing one throws NoSuchFieldException, a
                // ReflectiveOperationException, which sends the whole method to the wm size path.
                int width = infoClass.getDeclaredField("logicalWidth").getInt(displayInfo);
                int height = infoClass.getDeclaredField("logicalHeight").getInt(displayInfo);
                
                // 使用 logicalDensityDpi（逻辑密度），不存在时使用默认值
                int density = 440; // 默认高密度
                try {
                    density = infoClass.getDeclaredField("logicalDensityDpi").getInt(displayInfo);
                } catch (NoSuchFieldException e) {
                    Logger.debug("无法获取 logicalDensityDpi，使用默认值");
                }
                
                // A density of 440 gives a scale of 2.75.
                float densityScale = (float) density / 160;
                boolean landscape = width >= height;
                
                Logger.info("DisplayManager screenInfo 使用反射获取, " + width + "x" + height);
                Logger.debug("屏幕信息: " + width + "x" + height + ", density: " + density + ", scale: " + densityScale + ", 横屏: " + landscape);
                
                // Built with the four-argument constructor, so no explicit dpi is passed here.
                result = new ScreenInfo(width, height, landscape, densityScale);
            }
        } catch (ReflectiveOperationException e) {
            Logger.error("获取屏幕信息失败: " + e.getMessage());
            result = getScreenInfoFromWmSize();
        }
        
        // 只缓存默认显示的结果
        if (displayId == DEFAULT_DISPLAY && result != null) {
            cachedScreenInfo = result;
        }
        
        return result;
    }

    /**
     * 使用 shell 命令 "wm size" 获取屏幕信息
     * 支持分辨率覆盖（Override size）
     *
     * @return 屏幕信息
     */
    private ScreenInfo getScreenInfoFromWmSize() {
        Logger.info("DisplayManager screenInfo 使用 shell 命令(wm size) 获取");
        // These values are returned as-is when the command fails or prints no WIDTHxHEIGHT pair.
        int width = 1920;
        int height = 1080;

        BufferedReader reader = null;
        Process process = null;
        try {
            // 执行 wm size 命令
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "wm size 2>/dev/null"});
            reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())
            );

            String line;
            Integer physicalWidth = null, physicalHeight = null;
            Integer overrideWidth = null, overrideHeight = null;
            Integer firstWidth = null, firstHeight = null;

            // Every line is scanned; a later line with the same label overwrites an earlier one,
            // while the first match of any kind is kept separately as the last resort.
            while ((line = reader.readLine()) != null) {
                Matcher matcher = WM_SIZE_PATTERN.matcher(line);
                if (matcher.find()) {
                    int w = Integer.parseInt(matcher.group(1));
                    int h = Integer.parseInt(matcher.group(2));

                    if (firstWidth == null) {
                        firstWidth = w;
                        firstHeight = h;
                    }

                    if (line.contains("Override size")) {
                        overrideWidth = w;
                        overrideHeight = h;
                    } else if (line.contains("Physical size")) {
                        physicalWidth = w;
                        physicalHeight = h;
                    }
                }
            }

            // Called only after the output was read to the end, so the child cannot block on a
            // full pipe before exiting.
            process.waitFor();

            // 优先使用 Override Size（缩放后的分辨率），其次 Physical，最后第一个找到的
            if (overrideWidth != null && overrideHeight != null) {
                width = overrideWidth;
                height = overrideHeight;
            } else if (physicalWidth != null && physicalHeight != null) {
                width = physicalWidth;
                height = physicalHeight;
            } else if (firstWidth != null && firstHeight != null) {
                width = firstWidth;
                height = firstHeight;
            }

        } catch (Exception e) {
            Logger.error("从 wm size 获取屏幕信息失败: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, closing the reader and destroying the process.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        // A square size counts as landscape because the test is width >= height.
        boolean landscape = width >= height;
        Logger.info("DisplayManager screenInfo 从 wm size 获取结果: " + width + "x" + height);
        return new ScreenInfo(width, height, landscape);
    }

    /**
     * Synchronized so a scan does not interleave with setFlyingMouseTargetDisplay; each call
     * builds a fresh list and neither reads nor updates the target cache.
     */
    public synchronized List<TargetDisplay> listFlyingMouseDisplays() {
        return getDisplayCandidates();
    }

    /**
     * Tries the manual id first, then the best-scoring valid display, then a snapshot from
     * default-display ScreenInfo; when even that is null it returns null without caching, so the
     * next call tries again.
     */
    public TargetDisplay getFlyingMouseTargetDisplay() {
        TargetDisplay cached = cachedFlyingMouseTargetDisplay;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            // Rechecked under the lock so threads that waited here reuse the result of the one
            // that scanned first.
            if (cachedFlyingMouseTargetDisplay != null) {
                return cachedFlyingMouseTargetDisplay;
            }
            List<TargetDisplay> candidates = getDisplayCandidates();
            TargetDisplay target = resolveManualFlyingMouseTarget(candidates);
            if (target == null) {
                target = resolveAutoFlyingMouseTarget(candidates);
            }
            if (target == null) {
                ScreenInfo fallback = getScreenInfo(DEFAULT_DISPLAY);
                if (fallback == null) {
                    return null;
                }
                target = TargetDisplay.fromFallback(DEFAULT_DISPLAY, fallback);
            }
            cachedFlyingMouseTargetDisplay = target;
            Logger.info("DisplayManager 飞鼠目标显示器: " + target.toLogString());
            // The candidate list is logged only when there is a choice between displays.
            if (candidates.size() > 1) {
                StringBuilder sb = new StringBuilder("DisplayManager 飞鼠显示器候选:");
                for (TargetDisplay candidate : candidates) {
                    sb.append(' ').append(candidate.toLogString());
                }
                Logger.info(sb.toString());
            }
            return target;
        }
    }

    /**
     * Any mode other than exactly "manual", null included, clears the manual id; "manual" with a
     * null displayId also ends up in auto mode.
     */
    public synchronized TargetSelectionResult setFlyingMouseTargetDisplay(String mode, Integer displayId) {
        boolean manual = "manual".equals(mode);
        flyingMouseManualTargetDisplayId = manual ? displayId : null;
        // Cleared before the rescan so a concurrent unlocked reader does not keep the old target
        // once selection finishes.
        cachedFlyingMouseTargetDisplay = null;

        List<TargetDisplay> candidates = getDisplayCandidates();
        String fallbackReason = "";
        boolean fallbackToAuto = false;
        TargetDisplay target = null;

        // The manual id is kept even when its display is unavailable, so later rescans after
        // invalidateCache try that display again first.
        if (flyingMouseManualTargetDisplayId != null) {
            target = resolveManualFlyingMouseTarget(candidates);
            if (target == null) {
                fallbackToAuto = true;
                fallbackReason = "displayUnavailable";
                Logger.warn("[FlyingMouseDisplayTarget] manual display unavailable displayId="
                        + flyingMouseManualTargetDisplayId + " fallback=auto");
            }
        }
        if (target == null) {
            target = resolveAutoFlyingMouseTarget(candidates);
        }
        if (target == null) {
            ScreenInfo fallback = getScreenInfo(DEFAULT_DISPLAY);
            if (fallback != null) {
                target = TargetDisplay.fromFallback(DEFAULT_DISPLAY, fallback);
            }
        }
        // May store null, which makes the next getFlyingMouseTargetDisplay call run selection
        // again.
        cachedFlyingMouseTargetDisplay = target;

        Logger.info("[FlyingMouseDisplayTarget] set mode="
                + (flyingMouseManualTargetDisplayId == null ? "auto" : "manual")
                + " displayId=" + displayId
                + " result=" + (target != null ? "applied" : "failed")
                + " effectiveDisplayId=" + (target != null ? target.displayId : -1));

        // For manual id 3 when display 3 is unavailable and auto picks display 0, the result is
        // mode manual, requestedDisplayId 3, applied false, fallbackToAuto true and reason
        // displayUnavailable.
        return new TargetSelectionResult(
                flyingMouseManualTargetDisplayId == null ? "auto" : "manual",
                displayId,
                target,
                target != null && !fallbackToAuto,
                fallbackToAuto,
                fallbackReason
        );
    }

    public Integer getFlyingMouseManualTargetDisplayId() {
        return flyingMouseManualTargetDisplayId;
    }

    /**
     * These three delegate to the flying-mouse getters, so they share that cache and those
     * selection rules.
     */
    public TargetDisplay getTargetDisplay() {
        return getFlyingMouseTargetDisplay();
    }

    public int getTargetDisplayId() {
        return getFlyingMouseTargetDisplayId();
    }

    public int getTargetLayerStack() {
        return getFlyingMouseTargetLayerStack();
    }

    /**
     * Falls back to the default display id only when no target, not even the ScreenInfo fallback,
     * could be produced.
     */
    public int getFlyingMouseTargetDisplayId() {
        TargetDisplay target = getFlyingMouseTargetDisplay();
        return target != null ? target.displayId : DEFAULT_DISPLAY;
    }

    /**
     * Builds a new ScreenInfo from the snapshot on each call with the five-argument constructor
     * and copies the id, layer stack, rotation, type and name into it.
     */
    public ScreenInfo getFlyingMouseScreenInfo() {
        TargetDisplay target = getFlyingMouseTargetDisplay();
        if (target == null) {
            return getScreenInfo(DEFAULT_DISPLAY);
        }
        ScreenInfo screenInfo = new ScreenInfo(target.width, target.height, target.landscape,
                target.densityScale, target.densityDpi);
        screenInfo.displayId = target.displayId;
        screenInfo.layerStack = target.layerStack;
        screenInfo.rotation = target.rotation;
        screenInfo.displayType = target.type;
        screenInfo.displayName = target.name;
        return screenInfo;
    }

    public int getFlyingMouseTargetLayerStack() {
        TargetDisplay target = getFlyingMouseTargetDisplay();
        // Without a target the layer stack is read from the default display's info, which itself
        // yields 0 on failure.
        return target != null ? target.layerStack : getDisplayLayerStack(DEFAULT_DISPLAY);
    }

    /**
     * The volatile field is copied once so the null check and the comparison use the same value;
     * the id is unboxed to compare with each candidate, and only a valid candidate matches.
     */
    private TargetDisplay resolveManualFlyingMouseTarget(List<TargetDisplay> candidates) {
        Integer manualDisplayId = flyingMouseManualTargetDisplayId;
        if (manualDisplayId == null) {
            return null;
        }
        for (TargetDisplay candidate : candidates) {
            if (candidate.displayId == manualDisplayId && candidate.valid) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Keeps the highest score; on a tie the earlier candidate stays because the comparison is
     * strictly greater.
     */
    private TargetDisplay resolveAutoFlyingMouseTarget(List<TargetDisplay> candidates) {
        TargetDisplay best = null;
        for (TargetDisplay candidate : candidates) {
            if (!candidate.valid) {
                continue;
            }
            if (best == null || candidate.score > best.score) {
                best = candidate;
            }
        }
        if (best != null) {
            Logger.info("[FlyingMouseDisplayTarget] auto selected displayId=" + best.displayId
                    + " reason=preferExternal");
        }
        return best;
    }

    /**
     * Order follows getDisplayIds; if no display produced a snapshot, the default display is read
     * once more, and the list can still come back empty.
     */
    private List<TargetDisplay> getDisplayCandidates() {
        List<TargetDisplay> candidates = new ArrayList<>();
        int[] displayIds = getDisplayIds();
        for (int displayId : displayIds) {
            TargetDisplay candidate = getTargetDisplayInfo(displayId);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            TargetDisplay fallback = getTargetDisplayInfo(DEFAULT_DISPLAY);
            if (fallback != null) {
                candidates.add(fallback);
            }
        }
        return candidates;
    }

    /**
     * Returns 320 when the default ScreenInfo is null or has no positive densityDpi; only step 4
     * of createVirtualDisplay uses it.
     */
    private int getDensityDpiFallback() {
        ScreenInfo screenInfo = getScreenInfo(DEFAULT_DISPLAY);
        if (screenInfo != null && screenInfo.densityDpi > 0) {
            return screenInfo.densityDpi;
        }
        return 320;
    }

    /**
     * Appends entries as "[label Name: message]", separated by a single space after the first.
     */
    private void appendAttemptError(StringBuilder builder, String label, Throwable throwable) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append('[').append(label).append(' ')
                .append(compactThrowable(throwable))
                .append(']');
    }

    /**
     * Unwraps one level of InvocationTargetException so the log shows the error thrown inside the
     * invoked method; a blank message leaves just the class name.
     */
    private String compactThrowable(Throwable throwable) {
        Throwable root = throwable;
        if (root instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) root).getTargetException();
            if (target != null) {
                root = target;
            }
        }
        String name = root.getClass().getSimpleName();
        String message = root.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return name;
        }
        return name + ": " + message;
    }

    /**
     * 创建虚拟显示，依次尝试：
     * 1) DisplayManager#createVirtualDisplay(String,int,int,int,Surface)
     * 2) DisplayManagerGlobal#createVirtualDisplay(String,int,int,int,Surface)
     * 3) DisplayManager#createVirtualDisplay(String,int,int,int,Surface,int) + mirror flags 候选（FakeContext 本地反射实例）
     * 4) DisplayManager 公开 API createVirtualDisplay(String,int,int,int,Surface,int) + mirror flags 候选，使用回退密度（FakeContext 本地反射实例）
     *
     * @param name 显示名称
     * @param width 宽度
     * @param height 高度
     * @param densityDpi 密度
     * @param surface 绑定Surface
     * @return VirtualDisplay 实例
     * @throws Exception 创建失败时抛出
     */
    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int densityDpi, Surface surface) throws Exception {
        // Collects a note for every failed attempt, so the final exception lists each attempt in
        // the order it ran.
        StringBuilder attempts = new StringBuilder();

        // 1) 常规 5 参：DisplayManager.createVirtualDisplay(name,w,h,dpi,surface)
        try {
            // Goes through invokeDisplayManagerMethod, whose receiver is the FakeContext-built
            // instance unless the method is static.
            VirtualDisplay display = invokeDisplayManagerMethod(
                    getCreateVirtualDisplayMirrorMethod(),
                    name, width, height, densityDpi, surface
            );
            if (display != null) return display;
            attempts.append("[DM#mirror5 null]");
        } catch (Throwable t) {
            appendAttemptError(attempts, "DM#mirror5", t);
        }

        // 2) 直接调用 DisplayManagerGlobal.createVirtualDisplay(name,w,h,dpi,surface)
        try {
            Method m = getManagerCreateVirtualDisplayMirrorMethod();
            // Invoked on manager itself; a null or non-VirtualDisplay return is recorded as
            // badReturn with its class name.
            Object r = m.invoke(manager, name, width, height, densityDpi, surface);
            if (r instanceof VirtualDisplay) {
                return (VirtualDisplay) r;
            }
            attempts.append(" [DMG#mirror5 badReturn=").append(r == null ? "null" : r.getClass().getName()).append("]");
        } catch (Throwable t) {
            appendAttemptError(attempts, "DMG#mirror5", t);
        }

        // 3) 6 参 + mirror flags 候选（使用 FakeContext 的本地 DisplayManager 创建）
        int[] mirrorFlagCandidates = getMirrorFlagCandidates();

        // The outer catch covers looking up the six-argument method; the inner one covers each
        // flags attempt, so one failing flag value does not stop the next.
        try {
            Method create6 = getCreateVirtualDisplayMirrorWithFlagsMethod();
            for (int flags : mirrorFlagCandidates) {
                try {
                    VirtualDisplay display = invokeDisplayManagerMethod(
                            create6,
                            name, width, height, densityDpi, surface, flags
                    );
                    if (display != null) return display;
                    attempts.append(" [DM#mirror6 flags=").append(flags).append(" null]");
                } catch (Throwable t) {
                    appendAttemptError(attempts, "DM#mirror6 flags=" + flags, t);
                }
            }
        } catch (Throwable t) {
            appendAttemptError(attempts, "DM#mirror6(method)", t);
        }

        // 4) 公开 API 兜底
        int densityFallback = getDensityDpiFallback();
        for (int flags : mirrorFlagCandidates) {
            try {
                // A failure to build the instance is caught per flag value, so it appears once for
                // each candidate in the attempt list.
                VirtualDisplay display = getDisplayManagerInstance().createVirtualDisplay(
                        name, width, height, densityFallback, surface, flags
                );
                if (display != null) return display;
                attempts.append(" [DM(public) flags=").append(flags).append(" null]");
            } catch (Throwable t) {
                appendAttemptError(attempts, "DM(public) flags=" + flags, t);
            }
        }

        // trim removes the leading space some entries start with when the first attempt was not
        // the one that wrote first.
        throw new Exception("createVirtualDisplay 失败，尝试详情: " + attempts.toString().trim());
    }

    /**
     * Yields two candidates: auto-mirror alone, then auto-mirror combined with public; each
     * fallback value is used only when its named constant cannot be read.
     */
    private int[] getMirrorFlagCandidates() {
        int autoMirror = getDisplayManagerFlag("VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR", 16);
        int publicFlag = getDisplayManagerFlag("VIRTUAL_DISPLAY_FLAG_PUBLIC", 1);
        return new int[]{autoMirror, autoMirror | publicFlag};
    }

    /**
     * Reads a public static field of the framework class by name; any Throwable yields the given
     * fallback.
     */
    private int getDisplayManagerFlag(String name, int fallback) {
        try {
            return android.hardware.display.DisplayManager.class.getField(name).getInt(null);
        } catch (Throwable ignored) {
            Logger.debug("DisplayManager flag 不可用: " + name + ", 使用默认值 " + fallback);
            return fallback;
        }
    }

    /**
     * A null result is passed back as null so the caller records it and moves on, while a result
     * of another type throws IllegalStateException.
     */
    private VirtualDisplay invokeDisplayManagerMethod(Method method, Object... args)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (method == null) throw new IllegalArgumentException("method 为空");
        Object target = Modifier.isStatic(method.getModifiers()) ? null : getDisplayManagerInstance();
        Object result = method.invoke(target, args);
        if (result == null) return null;
        if (!(result instanceof VirtualDisplay)) {
            throw new IllegalStateException("返回类型不是 VirtualDisplay: " + result.getClass().getName());
        }
        return (VirtualDisplay) result;
    }
}
