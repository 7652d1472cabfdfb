/*
 * Keeps one cursor overlay on a target display, sized from that display's metrics, moved by
 * absolute or relative positions, and hidden after a period of no activity. init resolves the
 * display and computes the visual metrics. It centers the cursor, then picks a SurfaceControl
 * renderer on API 29+ when supported and a WindowManager renderer otherwise, draws it and starts
 * the auto-hide timer. Touch callbacks shift only the drawing inside the overlay, while the
 * following-touch variants move the overlay itself. Position, size, hidden state and gesture flags
 * are shared fields, and release clears the singleton so the next getInstance builds a manager
 * that needs init again.
 */
package com.valvivik.scrcpy.cursor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

/**
 * 自定义光标管理器
 * 支持多种渲染方式（API 29+ SurfaceControl, 否则 WindowManager）
 */
public class CursorManager {
    /**
     * Axis codes passed to the touch methods; discrete scrollbar feedback reads x motion only for
     * HORIZONTAL, so NONE and VERTICAL both use y motion.
     */
    public static final int SCROLLBAR_AXIS_NONE = 0;
    public static final int SCROLLBAR_AXIS_VERTICAL = 1;
    public static final int SCROLLBAR_AXIS_HORIZONTAL = 2;

    private static final String TAG = "CursorManager";
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * manager.
     */
    private static volatile CursorManager instance;
    
    // 系统服务
    private WindowManager windowManager;
    
    // 渲染组件
    private CursorDrawer drawer;
    private OverlayRenderer renderer;
    private Handler uiHandler;
    
    // 状态
    private float cursorHaloScale = 1.0f;
    /**
     * Null until the first metrics update; the getters fall back to defaults while it is null.
     */
    private CursorVisualMetrics visualMetrics;
    /**
     * Side length of the square overlay in pixels, used for both width and height when the
     * renderer is created.
     */
    private int cursorSizePx;
    /**
     * Top-left corner of the overlay in target display coordinates, not its center; the center is
     * cursorX plus half of cursorSizePx.
     */
    private int cursorX;
    private int cursorY;
    private int screenW;
    private int screenH;
    private float density;
    private DisplayManager.TargetDisplay targetDisplay;
    /**
     * True while the renderer is hidden by the timer or setVisible(false); the show paths check it
     * so they only call show and redraw when needed.
     */
    private boolean isAutoHidden = false;
    /**
     * Set between onTouchDown and onTouchUp; it gates onTouchMove and stops autoHide from hiding
     * the cursor mid-gesture.
     */
    private boolean isTouchActive = false;
    private int touchDownX;
    private int touchDownY;
    /**
     * While true, moves produce one fixed-size step instead of an offset proportional to finger
     * travel.
     */
    private boolean discreteScrollbarTouchActive = false;
    /**
     * Set once the step has been applied, so later moves in the same gesture keep that offset
     * until touch up.
     */
    private boolean discreteScrollbarDirectionLocked = false;
    private int discreteScrollbarAxis = SCROLLBAR_AXIS_NONE;

    /**
     * Finger travel is divided by this to get the inner offset, so a 100 px drag shifts the
     * drawing by 5 px.
     */
    private static final float TOUCH_OFFSET_SCALE = 20f;
    /**
     * The step is a sixth of the overlay size with a floor of 3 px: a 60 px overlay gives 10 px,
     * and a 12 px overlay gives 2, raised to 3.
     */
    private static final float SCROLLBAR_TOUCH_OFFSET_RATIO = 1f / 6f;
    /**
     * Motion along the axis must reach 12 px from the touch-down point before the step fires.
     */
    private static final int SCROLLBAR_TOUCH_TRIGGER_PX = 12;
    
    // 渲染模式描述
    private String renderMode;
    
    /**
     * Created in init; scheduleAutoHide removes and re-posts this same instance, so only one
     * pending hide exists at a time.
     */
    private Runnable autoHideRunnable;
    
    private static final long AUTO_HIDE_DELAY_MS = 5000;
    
    /**
     * Set only after every init step succeeds, so an early return leaves it false and init can be
     * tried again.
     */
    private boolean initialized = false;

    /**
     * 获取单例实例
     */
    public static CursorManager getInstance() {
        if (instance == null) {
            synchronized (CursorManager.class) {
                if (instance == null) {
                    instance = new CursorManager();
                }
            }
        }
        return instance;
    }
    
    private CursorManager() {
    }
    
    /**
     * 初始化光标管理器
     */
    public void init() {
        // A second init is ignored rather than building a second renderer.
        if (initialized) {
            Logger.warn("CursorManager 已初始化，跳过重复初始化");
            return;
        }
        
        Logger.info("CursorManager 开始初始化...");
        
        Context context = FakeContext.get();
        if (context == null) {
            Logger.error("CursorManager FakeContext 不可用，无法初始化");
            return;
        }
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            Logger.error("CursorManager WindowManager 不可用");
            return;
        }

        // Fills screenW, screenH and density, which the metrics below need; a failure stops init
        // before any drawer or renderer exists.
        if (!resolveTargetDisplay(context)) {
            return;
        }

        Logger.info("CursorManager 屏幕尺寸: " + screenW + "x" + screenH + ", 密度: " + density);

        // 创建绘制器
        drawer = new CursorDrawer();
        // Must follow resolveTargetDisplay and precede the placement below, because it sets
        // cursorSizePx from screen size and density.
        updateCursorVisualMetrics();

        // Places the overlay so its center is the screen center: on a 1080x2400 screen with a 60
        // px overlay, the top-left becomes (510, 1170).
        int defaultCenter = cursorSizePx / 2;
        cursorX = screenW / 2 - defaultCenter;
        cursorY = screenH / 2 - defaultCenter;
        
        // 根据 API 版本创建合适的渲染器
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.Q && SurfaceControlRenderer.isSupported()) {
            // API 29+ 使用 SurfaceControl
            renderer = new SurfaceControlRenderer("ValvivikCursor");
            renderMode = "SurfaceControl (API " + sdkInt + ")";
        } else {
            // 否则使用 WindowManager
            renderer = new WindowManagerRenderer(context, windowManager);
            renderMode = "WindowManager (API " + sdkInt + ")";
        }
        
        // A failed create returns before the handler and timer exist and leaves initialized false.
        if (!renderer.create(cursorSizePx, cursorSizePx, cursorX, cursorY, targetDisplay)) {
            Logger.error("CursorManager Renderer 创建失败");
            return;
        }

        renderer.redraw(drawer);
        
        // 创建 UI Handler
        uiHandler = new Handler(Looper.getMainLooper());
        autoHideRunnable = new CursorTaskRunnable(this, 1);
        
        // 启动自动隐藏计时器
        scheduleAutoHide();
        
        initialized = true;
        Logger.info("CursorManager 初始化完成, 渲染模式: " + renderMode + ", target=" + (targetDisplay != null ? targetDisplay.toLogString() : "null"));
    }

    /**
     * Static entry point that reaches the private autoHide for a given manager.
     */
    public static void runAutoHide(CursorManager cursorManager) {
        cursorManager.autoHide();
    }
    
    // ==================== 公开 API ====================
    
    /**
     * 绝对定位（居中显示）
     */
    public void moveToCenter() {
        move(screenW / 2, screenH / 2, true);
    }

    public void onTouchDown(int x, int y) {
        onTouchDown(x, y, false, SCROLLBAR_AXIS_NONE);
    }

    /**
     * Starts a gesture by recording the start point and cancelling any pending auto-hide so the
     * cursor stays up. It shows the cursor again if it was hidden. The axis is forced to NONE
     * unless the touch is a discrete scrollbar touch.
     */
    public void onTouchDown(int x, int y, boolean discreteScrollbarTouch, int discreteScrollbarAxis) {
        if (renderer == null || drawer == null) {
            return;
        }
        isTouchActive = true;
        touchDownX = x;
        touchDownY = y;
        this.discreteScrollbarTouchActive = discreteScrollbarTouch;
        this.discreteScrollbarDirectionLocked = false;
        this.discreteScrollbarAxis = discreteScrollbarTouch ? discreteScrollbarAxis : SCROLLBAR_AXIS_NONE;
        if (uiHandler != null) {
            uiHandler.removeCallbacks(autoHideRunnable);
        }
        if (isAutoHidden) {
            renderer.show();
            renderer.redraw(drawer);
            isAutoHidden = false;
        }
    }

    public void onTouchMove(int x, int y) {
        onTouchMove(x, y, false, SCROLLBAR_AXIS_NONE);
    }

    /**
     * The discrete scrollbar mode can be switched on mid-gesture but not off, and an axis of NONE
     * keeps the axis set earlier. Otherwise the offset grows with distance from the touch-down
     * point.
     */
    public void onTouchMove(int x, int y, boolean discreteScrollbarTouch, int discreteScrollbarAxis) {
        if (!isTouchActive || renderer == null || drawer == null) {
            return;
        }

        if (discreteScrollbarTouch) {
            discreteScrollbarTouchActive = true;
            if (discreteScrollbarAxis != SCROLLBAR_AXIS_NONE) {
                this.discreteScrollbarAxis = discreteScrollbarAxis;
            }
        }

        if (discreteScrollbarTouchActive) {
            applyDiscreteScrollbarTouchFeedback(x, y);
            return;
        }

        // For example, a touch down at x=500 moved to x=560 gives dx = 60 / 20 = 3 px.
        float dx = (x - touchDownX) / TOUCH_OFFSET_SCALE;
        float dy = (y - touchDownY) / TOUCH_OFFSET_SCALE;
        applyInnerOffset(dx, dy);
    }

    /**
     * Ignored without a prior touch down; clears the gesture state, drops the inner offset and
     * restarts the hide timer.
     */
    public void onTouchUp() {
        if (!isTouchActive || renderer == null || drawer == null) {
            return;
        }
        isTouchActive = false;
        discreteScrollbarTouchActive = false;
        discreteScrollbarDirectionLocked = false;
        discreteScrollbarAxis = SCROLLBAR_AXIS_NONE;
        resetInnerOffset();
        scheduleAutoHide();
    }

    /**
     * move schedules an auto-hide, and the onTouchDown that follows cancels it, so the cursor
     * stays visible during the gesture. The offset is then cleared so the drawing sits centered
     * under the finger.
     */
    public void onFollowingTouchDown(int x, int y) {
        move(x, y, true);
        onTouchDown(x, y, false, SCROLLBAR_AXIS_NONE);
        resetInnerOffset();
    }

    /**
     * Moves only while a gesture is active; the overlay itself follows the finger with no inner
     * offset.
     */
    public void onFollowingTouchMove(int x, int y) {
        if (!isTouchActive) {
            return;
        }
        move(x, y, true);
        resetInnerOffset();
    }

    /**
     * The final move happens even without an active gesture, and onTouchUp then restarts the hide
     * timer if one was active.
     */
    public void onFollowingTouchUp(int x, int y) {
        move(x, y, true);
        onTouchUp();
    }

    /**
     * Fires once per gesture. Example on the vertical axis: down at y=800 and a move to y=785 give
     * delta -15. Its size 15 reaches the 12 px trigger, so a 60 px overlay gets offset (0, -10)
     * and the direction locks.
     */
    private void applyDiscreteScrollbarTouchFeedback(int x, int y) {
        if (discreteScrollbarDirectionLocked) {
            return;
        }

        int delta;
        if (discreteScrollbarAxis == SCROLLBAR_AXIS_HORIZONTAL) {
            delta = x - touchDownX;
        } else {
            delta = y - touchDownY;
        }
        if (Math.abs(delta) < SCROLLBAR_TOUCH_TRIGGER_PX) {
            return;
        }

        float offset = resolveDiscreteScrollbarOffsetPx();

        if (delta < 0) {
            offset = -offset;
        }

        if (discreteScrollbarAxis == SCROLLBAR_AXIS_HORIZONTAL) {
            applyInnerOffset(offset, 0);
        } else {
            applyInnerOffset(0, offset);
        }
        discreteScrollbarDirectionLocked = true;
    }

    /**
     * The drawer is always updated. A WindowManager renderer with a live view draws the offset
     * through that view, so it skips the full redraw; other renderers redraw from the drawer.
     */
    private void applyInnerOffset(float offsetX, float offsetY) {
        drawer.setInnerOffset(offsetX, offsetY);
        if (renderer instanceof WindowManagerRenderer) {
            CursorView view = ((WindowManagerRenderer) renderer).getCursorView();
            if (view != null) {
                view.setInnerOffset(offsetX, offsetY);
                return;
            }
        }
        renderer.redraw(drawer);
    }

    private void resetInnerOffset() {
        drawer.resetInnerOffset();
        if (renderer instanceof WindowManagerRenderer) {
            CursorView view = ((WindowManagerRenderer) renderer).getCursorView();
            if (view != null) {
                view.resetInnerOffset();
                return;
            }
        }
        renderer.redraw(drawer);
    }

    private float resolveDiscreteScrollbarOffsetPx() {
        return Math.max(3f, cursorSizePx * SCROLLBAR_TOUCH_OFFSET_RATIO);
    }
    
    /**
     * 点击动画效果
     */
    public void playTapAnimation() {
        onPress();
        if (uiHandler != null) {
            uiHandler.postAtTime(new CursorTaskRunnable(this, 0), "tapAnim", SystemClock.uptimeMillis() + 100);
        }
    }

    public void onPress() {
        if (renderer == null || drawer == null || uiHandler == null) {
            return;
        }
        // Removing every "tapAnim" message cancels pending frames from an earlier onRelease or
        // tap, so a new press restarts the animation cleanly.
        uiHandler.removeCallbacksAndMessages("tapAnim");
        showAndResetAutoHide();
        drawer.setScale(0.9f);
        renderer.redraw(drawer);
    }

    public void onRelease() {
        if (renderer == null || drawer == null || uiHandler == null) {
            return;
        }
        // After 30 ms, scales the cursor from 0.9 back to 1.0 over 150 ms. Each frame re-posts
        // itself 16 ms later under the "tapAnim" token, so onPress or release can cancel the whole
        // animation.
        uiHandler.postAtTime(new Runnable() {
            private final long duration = 150;
            private long startTime = -1;

            @Override
            public void run() {
                if (renderer == null || drawer == null) return;
                // The animation clock starts at the first run, not when the task was posted.
                if (startTime == -1) {
                    startTime = SystemClock.uptimeMillis();
                }
                long elapsed = SystemClock.uptimeMillis() - startTime;
                if (elapsed >= duration) {
                    drawer.setScale(1.0f);
                    renderer.redraw(drawer);
                } else {
                    // For example, 75 ms elapsed gives 75 * 0.1 / 150 + 0.9 = 0.95.
                    float scale = elapsed * 0.1f / duration + 0.9f; // from 0.9 to 1.0
                    drawer.setScale(scale);
                    renderer.redraw(drawer);
                    uiHandler.postAtTime(this, "tapAnim", SystemClock.uptimeMillis() + 16);
                }
            }
        }, "tapAnim", SystemClock.uptimeMillis() + 30);
    }
    
    /**
     * 设置可见性
     */
    public void setVisible(boolean visible) {
        // Unlike showAndResetAutoHide, this leaves the timer alone. A hidden cursor is marked
        // auto-hidden, so the next move or press shows it again.
        if (renderer == null) {
            return;
        }
        if (visible) {
            renderer.show();
            renderer.redraw(drawer);
            isAutoHidden = false;
        } else {
            renderer.hide();
            isAutoHidden = true;
        }
    }
    
    /**
     * 刷新屏幕尺寸
     */
    public void refreshScreenSize() {
        Context context = FakeContext.get();
        if (context == null || windowManager == null) {
            return;
        }

        DisplayManager.TargetDisplay previousTarget = targetDisplay;
        if (!resolveTargetDisplay(context)) {
            return;
        }

        // Old size and center are captured before the metrics update, because getCenter depends on
        // the current cursorSizePx.
        int oldOverlaySize = cursorSizePx;
        int[] oldCenter = getCenter();
        updateCursorVisualMetrics();
        // The display counts as changed when its id, layer stack, width or height differs, or when
        // either target is null.
        boolean displayChanged = previousTarget == null || targetDisplay == null ||
                previousTarget.displayId != targetDisplay.displayId ||
                previousTarget.layerStack != targetDisplay.layerStack ||
                previousTarget.width != targetDisplay.width ||
                previousTarget.height != targetDisplay.height;
        // On a display change, the surface is rebuilt at the new screen center, and the old
        // position is dropped.
        if (displayChanged && renderer != null && renderer.isCreated()) {
            Logger.info("CursorManager 目标显示器变化，重建光标 Surface: old=" + (previousTarget != null ? previousTarget.toLogString() : "null") + ", new=" + (targetDisplay != null ? targetDisplay.toLogString() : "null"));
            renderer.release();
            int overlaySize = cursorSizePx;
            cursorX = screenW / 2 - overlaySize / 2;
            cursorY = screenH / 2 - overlaySize / 2;
            if (renderer.create(overlaySize, overlaySize, cursorX, cursorY, targetDisplay) && drawer != null) {
                renderer.redraw(drawer);
                isAutoHidden = false;
                scheduleAutoHide();
            } else {
                Logger.error("CursorManager 目标显示器变化后重建光标 Surface 失败");
            }
        } else if (oldOverlaySize != cursorSizePx) {
            restoreCenter(oldCenter);
            recreateRendererAtCurrentPosition("光圈尺寸随屏幕变化更新");
        } else if (renderer != null && renderer.isCreated() && drawer != null) {
            renderer.redraw(drawer);
        }

        Logger.debug("CursorManager 刷新屏幕尺寸: " + screenW + "x" + screenH + ", target=" + (targetDisplay != null ? targetDisplay.toLogString() : "null"));
    }
    
    /**
     * 释放资源
     */
    public void release() {
        if (uiHandler != null) {
            // A null token removes every callback and message, including the tap animation frames
            // and the pending auto-hide.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
            autoHideRunnable = null;
        }
        
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        
        drawer = null;
        initialized = false;
        // Clearing the singleton means the next getInstance returns a new manager that must be
        // initialized again.
        instance = null;
    }
    
    /**
     * 光标当前是否可见
     */
    public boolean isVisible() {
        // Reports false before init, after release, or while hidden.
        return renderer != null && renderer.isCreated() && !isAutoHidden;
    }
    
    /**
     * 是否已初始化
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * 获取光标中心位置
     */
    public int[] getCenter() {
        // For the WindowManager renderer, the view's actual on-screen location is preferred.
        // Without it, the stored position plus the overlay insets is used, and other renderers use
        // the stored top-left plus half the size.
        int half = cursorSizePx / 2;
        if (renderer instanceof WindowManagerRenderer) {
            int[] location = ((WindowManagerRenderer) renderer).getLocationOnScreen();
            if (location != null) {
                return new int[]{location[0] + half, location[1] + half};
            }
            WindowManagerRenderer windowRenderer = (WindowManagerRenderer) renderer;
            int insetX = windowRenderer.getOverlayInsetX();
            int insetY = windowRenderer.getOverlayInsetY();
            return new int[]{cursorX + insetX + half, cursorY + insetY + half};
        }
        return new int[]{cursorX + half, cursorY + half};
    }

    public float getCursorHaloScale() {
        // Before metrics exist, the cached scale is returned so a value set before init is still
        // reported.
        return visualMetrics != null ? visualMetrics.cursorHaloScale : cursorHaloScale;
    }

    public float getCursorRadius() {
        return visualMetrics != null ? visualMetrics.radius : 0f;
    }

    public float getCursorStrokeWidth() {
        return visualMetrics != null ? visualMetrics.strokeWidth : 0f;
    }

    public float getScreenScale() {
        return visualMetrics != null ? visualMetrics.screenScale : 1f;
    }

    public int getDisplayId() {
        return targetDisplay != null ? targetDisplay.displayId : 0;
    }

    public int getLayerStack() {
        return targetDisplay != null ? targetDisplay.layerStack : 0;
    }

    public String getRenderMode() {
        return renderMode != null ? renderMode : "";
    }

    public int getOverlaySize() {
        return cursorSizePx;
    }

    public int getScreenWidth() {
        return screenW;
    }

    public int getScreenHeight() {
        return screenH;
    }

    /**
     * 设置光圈倍率，默认 1.0。
     */
    public void setCursorHaloScale(float scale) {
        // The scale is clamped, and a change under 0.001 is ignored once metrics exist. Before
        // init the value is only cached, and init's metrics update picks it up.
        float clamped = CursorVisualMetrics.clampHaloScale(scale);
        if (Math.abs(clamped - cursorHaloScale) < 0.001f && visualMetrics != null) {
            Logger.debug("CursorManager cursorHaloScale 未变化: " + clamped);
            return;
        }
        cursorHaloScale = clamped;
        if (!initialized || drawer == null) {
            Logger.info("CursorManager cursorHaloScale 已缓存，等待初始化: " + clamped);
            return;
        }

        Context context = FakeContext.get();
        if (context != null) {
            // The result is ignored; if resolving fails, the previous screen size and density stay
            // in use.
            resolveTargetDisplay(context);
        }

        int oldOverlaySize = cursorSizePx;
        // The center is read before the metrics change so the cursor keeps the same center after
        // resizing.
        int[] center = getCenter();
        updateCursorVisualMetrics();
        restoreCenter(center);
        if (renderer != null && renderer.isCreated()) {
            if (oldOverlaySize != cursorSizePx) {
                recreateRendererAtCurrentPosition("光圈大小配置变化");
            } else {
                renderer.move(cursorX, cursorY);
                renderer.redraw(drawer);
            }
            showAndResetAutoHide();
        }
        Logger.info("CursorManager CursorConfig cursorHaloScale=" + getCursorHaloScale()
                + " screenScale=" + getScreenScale()
                + " radius=" + getCursorRadius()
                + " stroke=" + getCursorStrokeWidth()
                + " overlaySize=" + cursorSizePx
                + " screen=" + screenW + "x" + screenH);
    }
    
    /**
     * 核心移动方法
     */
    public void move(int x, int y, boolean isAbsolute) {
        // Absolute x and y give the cursor center, converted to a top-left corner and corrected by
        // the WindowManager overlay insets once those are known. Relative x and y are added to the
        // current corner.
        if (!initialized || renderer == null) {
            Logger.warn("CursorManager move: 光标未初始化");
            return;
        }
        
        int half = cursorSizePx / 2;
        
        if (isAbsolute) {
            // x, y 是光标中心
            cursorX = x - half;
            cursorY = y - half;
            if (renderer instanceof WindowManagerRenderer) {
                WindowManagerRenderer windowRenderer = (WindowManagerRenderer) renderer;
                if (windowRenderer.isInsetsReady()) {
                    cursorX -= windowRenderer.getOverlayInsetX();
                    cursorY -= windowRenderer.getOverlayInsetY();
                }
            }
        } else {
            cursorX += x;
            cursorY += y;
        }
        
        // 边界检查
        int minX = -half;
        int maxX = screenW - half;
        int minY = -half;
        int maxY = screenH - half;
        
        cursorX = clamp(cursorX, minX, maxX);
        cursorY = clamp(cursorY, minY, maxY);
        
        renderer.move(cursorX, cursorY);
        
        // Every move shows the cursor and restarts the 5 s hide window.
        showAndResetAutoHide();
    }

    // ==================== 私有方法 ====================

    private boolean resolveTargetDisplay(Context context) {
        DisplayManager displayManager = DisplayManager.getInstance();
        if (displayManager == null) {
            Logger.error("CursorManager DisplayManager 不可用，无法初始化目标显示器");
            return false;
        }

        targetDisplay = displayManager.getFlyingMouseTargetDisplay();
        if (targetDisplay == null) {
            Logger.error("CursorManager 目标显示器不可用");
            return false;
        }

        screenW = targetDisplay.width;
        screenH = targetDisplay.height;
        // The larger of the context density and the target's density scale is used.
        density = Math.max(context.getResources().getDisplayMetrics().density, targetDisplay.densityScale);
        Logger.info("CursorManager 目标屏幕尺寸: " + screenW + "x" + screenH + ", density=" + density + ", target=" + targetDisplay.toLogString());
        return true;
    }

    /**
     * The renderer is released and then created with the current size and position; if create
     * fails, it stays released and the failure is logged.
     */
    private void recreateRendererAtCurrentPosition(String reason) {
        if (renderer == null) {
            return;
        }
        Logger.info("CursorManager 重建光标 overlay: reason=" + reason + ", size=" + cursorSizePx + ", pos=" + cursorX + "," + cursorY);
        renderer.release();
        if (!renderer.create(cursorSizePx, cursorSizePx, cursorX, cursorY, targetDisplay) || drawer == null) {
            Logger.error("CursorManager 重建光标 overlay 失败: reason=" + reason);
            return;
        }
        renderer.redraw(drawer);
        isAutoHidden = false;
        scheduleAutoHide();
    }

    private void updateCursorVisualMetrics() {
        visualMetrics = CursorVisualMetrics.resolve(screenW, screenH, density, cursorHaloScale);
        // The scale is copied back from the resolved metrics, so the stored value matches what
        // resolve actually used.
        cursorHaloScale = visualMetrics.cursorHaloScale;
        cursorSizePx = visualMetrics.overlaySize;
        if (drawer != null) {
            drawer.setMetrics(visualMetrics);
        }
    }

    /**
     * Turns a center into a clamped top-left corner for the current size, using the same bounds as
     * move. It does not move the renderer, so callers must move it or rebuild it.
     */
    private void restoreCenter(int[] center) {
        int half = cursorSizePx / 2;
        int minX = -half;
        int maxX = screenW - half;
        int minY = -half;
        int maxY = screenH - half;
        cursorX = clamp(center[0] - half, minX, maxX);
        cursorY = clamp(center[1] - half, minY, maxY);
    }

    /**
     * 自动隐藏
     */
    private void autoHide() {
        // A hide during a gesture is skipped without rescheduling, and onTouchUp starts the timer
        // again.
        if (isTouchActive) {
            return;
        }
        if (renderer != null && renderer.isCreated()) {
            renderer.hide();
            isAutoHidden = true;
            Logger.debug("CursorManager 光标自动隐藏");
        }
    }
    
    /**
     * 调度自动隐藏
     */
    private void scheduleAutoHide() {
        if (uiHandler != null && autoHideRunnable != null) {
            // Removing before posting restarts the full 5 s window rather than stacking hides.
            uiHandler.removeCallbacks(autoHideRunnable);
            uiHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
        }
    }
    
    /**
     * 显示并重置自动隐藏计时器
     */
    private void showAndResetAutoHide() {
        // Shows the cursor only if it was hidden, but restarts the timer in every case.
        if (renderer == null) {
            return;
        }
        if (isAutoHidden) {
            renderer.show();
            renderer.redraw(drawer);
            isAutoHidden = false;
        }
        scheduleAutoHide();
    }
    
    /**
     * 边界限制
     */
    private int clamp(int value, int min, int max) {
        // If min exceeded max, min would win because it is applied last.
        return Math.max(min, Math.min(max, value));
    }
}
