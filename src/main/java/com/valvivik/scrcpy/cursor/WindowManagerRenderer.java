/*
 * Shows a cursor as a separate overlay window by adding a CursorView through WindowManager, trying
 * window types in priority order until one is accepted. move rewrites LayoutParams x/y, and redraw
 * copies metrics and scale from a CursorDrawer into the view. After a successful add, a one-shot
 * pre-draw listener measures how far the view's real screen position is from LayoutParams x/y and
 * stores that as the inset offset. create must succeed first, because move, redraw, show and hide
 * return at once while created is false. release removes the window and clears all state, after
 * which create can run again.
 */
package com.valvivik.scrcpy.cursor;

import app.util.GatewayUtils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import java.lang.reflect.Field;

/**
 * WindowManager 覆盖层渲染器
 * <p>
 * 通过 WindowManager.addView 添加覆盖窗口显示光标，按优先级依次尝试多种窗口类型。
 * 可见性由本对象自身的生命周期（{@link #create}/{@link #show}/{@link #hide}/{@link #release}）管理。
 * </p>
 */
public class WindowManagerRenderer implements OverlayRenderer {

    private static final String TAG = "WindowManagerRenderer";

    private final Context context;
    private final WindowManager windowManager;

    /**
     * Null before create and after release, and each public method checks for that.
     */
    private CursorView cursorView;
    private WindowManager.LayoutParams layoutParams;
    private boolean created = false;
    /**
     * Holds the one pending calibration listener so it can be removed from the view's observer,
     * and is null when none is registered.
     */
    private ViewTreeObserver.OnPreDrawListener insetsPreDrawListener;

    /** 窗口实际屏幕位置相对 LayoutParams.x 的偏移（Insets 校准结果） */
    private int overlayInsetX = 0;
    /** 窗口实际屏幕位置相对 LayoutParams.y 的偏移（Insets 校准结果） */
    private int overlayInsetY = 0;
    /** Insets 是否已校准 */
    private boolean insetsReady = false;

    // ==================== 构造函数 ====================

    /**
     * 构造 WindowManager 覆盖层渲染器
     *
     * @param context       应用上下文
     * @param windowManager WindowManager 实例
     */
    public WindowManagerRenderer(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    // ==================== OverlayRenderer 接口实现 ====================

    @Override
    public boolean create(int width, int height, int x, int y, DisplayManager.TargetDisplay target) {
        // Must run before cursorView is replaced, because it removes the pending listener from the
        // old view and drops the old view's inset values.
        resetInsetsCalibration();

        cursorView = new CursorView(context);

        // 组装 WindowManager.LayoutParams
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // TOP | START makes x and y offsets from the top-start corner, which is what the inset
        // calculation subtracts from the measured location.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = x;
        layoutParams.y = y;
        // NOT_FOCUSABLE and NOT_TOUCHABLE let key and touch input reach the windows beneath, and
        // LAYOUT_IN_SCREEN with LAYOUT_NO_LIMITS lets the window sit over the decor and extend
        // past the screen edges.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // 窗口类型策略：优先使用高层级窗口，失败时自动降级
        // 优先级（降序）：
        // 1. TYPE_SECURE_SYSTEM_OVERLAY (反射获取)
        // 2. TYPE_APPLICATION_OVERLAY (Android O+)
        // 3. TYPE_SYSTEM_OVERLAY (2006) — 仅在 Android O 以下且反射失败时使用
        int[] windowTypes = buildWindowTypes();

        layoutParams.setTitle("PineconeCursor");

        // 按优先级尝试添加窗口
        boolean added = false;
        // The same layoutParams object is reused, with only its type overwritten on each try, and
        // the first type that addView accepts wins. For example, if the reflected secure type
        // throws on O+, TYPE_APPLICATION_OVERLAY is tried next.
        for (int windowType : windowTypes) {
            try {
                layoutParams.type = windowType;
                windowManager.addView(cursorView, layoutParams);
                added = true;
                Logger.info(TAG + " 光标已添加到 WindowManager, type=" + windowType);
                // Calibration is scheduled only after the add succeeds, because an unattached view
                // has no screen location to measure.
                scheduleInsetsCalibration(cursorView);
                break;
            } catch (Exception e) {
                Logger.warn(TAG + " type=" + windowType + " 添加失败: " + e.getMessage()
                        + ", 尝试下一个...");
            }
        }

        // created stays false here, so every other public method keeps returning early even though
        // cursorView and layoutParams are set.
        if (!added) {
            Logger.error(TAG + " 所有窗口类型均失败，光标无法显示");
            return false;
        }

        created = true;
        return true;
    }

    /**
     * 构建窗口类型优先级列表
     *
     * @return 可用的窗口类型数组（按优先级降序）
     */
    private int[] buildWindowTypes() {
        // The -1 sentinel, together with the > 0 check below, treats a missing field or any
        // non-positive value as unavailable.
        int secureSystemOverlay = -1;
        try {
            Field f = WindowManager.LayoutParams.class.getField("TYPE_SECURE_SYSTEM_OVERLAY");
            secureSystemOverlay = f.getInt(null);
        } catch (Exception ignored) {
            // 反射失败，使用降级类型
        }

        if (secureSystemOverlay > 0) {
            // Possible results: reflection works on O+ gives two types, reflection works below O
            // gives one, and reflection fails gives TYPE_APPLICATION_OVERLAY on O+ or
            // TYPE_SYSTEM_OVERLAY below O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O+：TYPE_SECURE_SYSTEM_OVERLAY → TYPE_APPLICATION_OVERLAY
                return new int[]{secureSystemOverlay, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY};
            }
            // Android < O：仅 TYPE_SECURE_SYSTEM_OVERLAY
            return new int[]{secureSystemOverlay};
        }

        // 反射失败
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new int[]{WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY};
        }
        return new int[]{WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY};
    }

    @Override
    public void move(int screenX, int screenY) {
        if (!created || layoutParams == null || cursorView == null) {
            return;
        }
        // These are window coordinates, not screen coordinates. Once calibrated, the view lands
        // near screenX + getOverlayInsetX().
        layoutParams.x = screenX;
        layoutParams.y = screenY;
        try {
            windowManager.updateViewLayout(cursorView, layoutParams);
        } catch (Exception e) {
            // layoutParams already holds the new x/y when the update fails, so the next successful
            // update uses the latest position.
            GatewayUtils.logError(e, new StringBuilder(TAG + " move 失败: "));
        }
    }

    @Override
    public void redraw(CursorDrawer drawer) {
        if (!created || cursorView == null) {
            return;
        }
        CursorVisualMetrics metrics = drawer.getMetrics();
        // This is a reference comparison, so setMetrics runs only when the drawer hands over a
        // different object, and null metrics leave the view's current ones in place.
        if (metrics != null && cursorView.getMetrics() != metrics) {
            cursorView.setMetrics(metrics);
        }
        cursorView.setScale(drawer.getScale());
        // The scale is pushed on every call, and invalidate schedules a redraw using the new
        // values.
        cursorView.invalidate();
    }

    @Override
    public void show() {
        if (!created || cursorView == null) {
            return;
        }
        cursorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if (!created || cursorView == null) {
            return;
        }
        // INVISIBLE keeps the window attached and laid out, so position and insets stay valid and
        // show can restore the view without adding it again.
        cursorView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void release() {
        if (!created) {
            return;
        }
        // created is cleared first, so a repeated release returns at once and the other methods
        // stop touching the view.
        created = false;
        removeInsetsCalibrationListener(cursorView);
        if (cursorView != null && windowManager != null) {
            try {
                // removeViewImmediate detaches the view synchronously, so the view is gone before
                // the references are dropped below.
                windowManager.removeViewImmediate(cursorView);
            } catch (Exception e) {
                GatewayUtils.logError(e, new StringBuilder(TAG + " 释放失败: "));
            }
        }
        cursorView = null;
        layoutParams = null;
        // cursorView is already null here, so this only zeroes the inset values, since the
        // listener was removed above.
        resetInsetsCalibration();
        Logger.info(TAG + " 已释放");
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    // ==================== 位置查询（反向校准用） ====================

    /**
     * 获取光标视图在屏幕上的实际位置
     *
     * @return [x, y]；视图未创建或尚未附加到窗口时返回 null
     */
    public int[] getLocationOnScreen() {
        // A null window token means the view is not attached to a window, so no screen location
        // exists.
        if (cursorView == null || cursorView.getWindowToken() == null) {
            return null;
        }
        int[] loc = new int[2];
        cursorView.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * 获取窗口 X 轴偏移量
     * <p>
     * 该值在窗口第一次布局完成后计算。
     *
     * @return X 轴偏移量（像素）；校准未完成时返回 0
     */
    public int getOverlayInsetX() {
        // Returns 0 until calibration finishes, so callers can add the offset without checking
        // isInsetsReady.
        return insetsReady ? overlayInsetX : 0;
    }

    /**
     * 获取窗口 Y 轴偏移量
     * <p>
     * 与 {@link #getOverlayInsetX} 同理。
     * </p>
     *
     * @return Y 轴偏移量（像素）；校准未完成时返回 0
     */
    public int getOverlayInsetY() {
        return insetsReady ? overlayInsetY : 0;
    }

    /**
     * 是否已完成初始校准
     *
     * @return true 表示 Insets 已完成初始校准
     */
    public boolean isInsetsReady() {
        return insetsReady;
    }

    // ==================== Getters ====================

    /**
     * 获取 CursorView 实例
     *
     * @return CursorView 实例，未创建时为 null
     */
    public CursorView getCursorView() {
        return cursorView;
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 注册绘制前回调，在布局完成后获取窗口偏移量
     */
    private void scheduleInsetsCalibration(final CursorView expectedView) {
        ViewTreeObserver observer = expectedView.getViewTreeObserver();
        if (!observer.isAlive()) {
            Logger.warn(TAG + " Insets 校准监听器不可用");
            return;
        }
        // Fires once: on the first pre-draw it removes itself and then measures. Returning true
        // lets that frame draw.
        insetsPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed before measuring, so it never fires twice even when the
                // measurement is skipped.
                removeInsetsCalibrationListener(expectedView);
                updateInsetsAfterLayout(expectedView);
                return true;
            }
        };
        observer.addOnPreDrawListener(insetsPreDrawListener);
    }

    /**
     * 布局完成后计算窗口偏移量
     */
    private void updateInsetsAfterLayout(CursorView expectedView) {
        // Skips a stale callback for a view that release or a later create has replaced, so it
        // cannot overwrite the current insets.
        if (cursorView != expectedView || expectedView.getWindowToken() == null
                || !expectedView.isLaidOut()
                || layoutParams == null) {
            Logger.warn(TAG + " Insets 校准跳过：窗口尚未完成布局或已被替换");
            return;
        }
        int[] currentLoc = new int[2];
        expectedView.getLocationOnScreen(currentLoc);
        // Example: with LayoutParams at (100, 200) and the view measured at (100, 263), the insets
        // become (0, 63).
        overlayInsetX = currentLoc[0] - layoutParams.x;
        overlayInsetY = currentLoc[1] - layoutParams.y;
        insetsReady = true;
        Logger.debug(TAG + " Insets 校准: (" + overlayInsetX + ", " + overlayInsetY + ")");
    }

    /**
     * 重置窗口偏移量校准状态
     */
    private void resetInsetsCalibration() {
        removeInsetsCalibrationListener(cursorView);
        overlayInsetX = 0;
        overlayInsetY = 0;
        insetsReady = false;
    }

    /**
     * 移除窗口偏移量校准监听器
     */
    private void removeInsetsCalibrationListener(CursorView targetView) {
        ViewTreeObserver.OnPreDrawListener listener = insetsPreDrawListener;
        // The field is cleared before removal, so a repeated call, including one from inside
        // onPreDraw, finds nothing left to remove.
        insetsPreDrawListener = null; // 置空防重入
        if (targetView != null && listener != null) {
            ViewTreeObserver observer = targetView.getViewTreeObserver();
            // A dead observer rejects listener changes, so removal is attempted only while it is
            // alive.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(listener);
            }
        }
    }
}
