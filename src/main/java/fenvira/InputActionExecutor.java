package fenvira;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.control.BackgroundTask;
import app.control.MsgDispatcher;
import app.control.NamedThreadFactory;
import app.control.TouchController;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;
import com.valvivik.scrcpy.wrappers.InputManager;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * All input state is changed on the single executor thread, and overlay updates are posted to the
 * main thread. Only the pending delta fields are touched from other threads, under lock.
 */
public final class InputActionExecutor {

    public final Handler handler;
    public final ScheduledExecutorService executor;
    /** 光标坐标 */
    public volatile int cursorX, cursorY;
    /**
     * This is set once, when cursorX/Y is seeded from the overlay center, and nothing here resets
     * it.
     */
    public volatile boolean cursorReady = false;

    /** 光标合帧累加器 */
    public final Object lock = new Object();
    public int pendingDx = 0;
    public int pendingDy = 0;
    /**
     * This stays true from queueing until flushPendingMove clears it, so only one flush task is
     * queued at a time.
     */
    public boolean flushScheduled = false;

    /** touch barrier：tap/longPress 期间丢弃新 move/tap，直至 touchUp 完成 */
    public volatile boolean barrierActive = false;

    /** touch-move session 状态 */
    public volatile boolean touchActive = false;

    public long lastHoverTime = 0;


    // touchDown 时的起点，touchMove(accumulated) 以其为基准
    public int accumulatedX = 0;
    public int accumulatedY = 0;

    // 最近一次 touch 触点（input 坐标系），作为 delta move 与 touchUp 的基准
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public boolean touchBaseSet = false;

    /**
     * There is one slot per step of a delta move, at index step-1.
     */
    public final ScheduledFuture[] scheduledTaps = new ScheduledFuture[5];

    public InputActionExecutor() {
        this.handler = new Handler(Looper.getMainLooper());
        // 单线程按序执行所有输入动作
        this.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
    }

    public static int clampCursorX(int x) {
        CursorManager mgr = CursorManager.getInstance();
        if (mgr.isInitialized() && mgr.getScreenWidth() > 0) {
            // Example: width 1080 gives 0..1079. Before the overlay is ready, only the lower bound
            // applies.
            return Math.max(0, Math.min(x, mgr.getScreenWidth() - 1));
        }
        return Math.max(0, x);
    }

    public static int clampCursorY(int y) {
        CursorManager mgr = CursorManager.getInstance();
        if (mgr.isInitialized() && mgr.getScreenHeight() > 0) {
            return Math.max(0, Math.min(y, mgr.getScreenHeight() - 1));
        }
        return Math.max(0, y);
    }

    /**
     * clamp 到 {@link InputManager} 注入坐标范围（允许越界 200）
     */
    public static int clampAbsoluteX(int x) {
        try {
            ScreenInfo info = DisplayManager.getInstance().getScreenInfo();
            if (info != null && info.width > 0) {
                // Example: width 1080 gives -200..1279. Without ScreenInfo, the range is
                // -200..32767.
                return Math.max(-200, Math.min(x, info.width - 1 + 200));
            }
        } catch (Exception ignored) {}
        return Math.max(-200, Math.min(x, 32767));
    }

    public static int clampAbsoluteY(int y) {
        try {
            ScreenInfo info = DisplayManager.getInstance().getScreenInfo();
            if (info != null && info.height > 0) {
                return Math.max(-200, Math.min(y, info.height - 1 + 200));
            }
        } catch (Exception ignored) {}
        return Math.max(-200, Math.min(y, 32767));
    }

    public static int clampScreenX(int x) {
        try {
            ScreenInfo info = DisplayManager.getInstance().getScreenInfo();
            if (info != null) {
                // A width of 0 yields 0 here.
                return Math.max(0, Math.min(x, info.width - 1));
            }
        } catch (Exception ignored) {}
        return Math.max(0, x);
    }

    public static int clampScreenY(int y) {
        try {
            ScreenInfo info = DisplayManager.getInstance().getScreenInfo();
            if (info != null) {
                return Math.max(0, Math.min(y, info.height - 1));
            }
        } catch (Exception ignored) {}
        return Math.max(0, y);
    }

    // ---- msg handlers ----

    /** touch session 中注入 absolute move，并更新触点基准。 */
    public final void touchMoveAbsolute(int x, int y) {
        int absX = clampAbsoluteX(x);
        int absY = clampAbsoluteY(y);
        int scrX = clampScreenX(x);
        int scrY = clampScreenY(y);
        TouchController.getInstance().touchMove(absX, absY);
        postCursorTouchState(scrX, scrY, 1);
        // 更新触点基准
        this.lastTouchX = absX;
        this.lastTouchY = absY;
    }

    public final void cancelScheduledTaps() {
        for (int i = 0; i < scheduledTaps.length; i++) {
            final Future f = scheduledTaps[i];
            if (f != null) {
                // Callers run on the executor thread, so no step is mid-run here and cancel(false)
                // only stops queued ones.
                f.cancel(false);
                scheduledTaps[i] = null;
            }
        }
    }

    /** 注入 hover 事件；16ms 节流，传 force=true 跳过节流。 */
    public final void hoverMove(int x, int y, boolean force) {
        final long now = SystemClock.uptimeMillis();
        if (!force && now - lastHoverTime < 16) {return;}
        // The dispatcher is created lazily with double-checked locking.
        if (MsgDispatcher.instance == null) {
            synchronized (MsgDispatcher.class) {
                if (MsgDispatcher.instance == null) {
                    MsgDispatcher.instance = new MsgDispatcher(0);
                }
            }
        }
        final MsgDispatcher dispatcher = MsgDispatcher.instance;
        final long eventTime = SystemClock.uptimeMillis();
        // The dispatcher's shared coordinate arrays are changed in place, so hover calls must stay
        // on one thread.
        final MotionEvent.PointerCoords[] coords = (MotionEvent.PointerCoords[]) dispatcher.pointerCoords;
        final MotionEvent.PointerCoords pointer = coords[0];
        pointer.x = x;
        pointer.y = y;
        // 7 = ACTION_HOVER_MOVE，8194 = SOURCE_MOUSE
        final MotionEvent event = MotionEvent.obtain(eventTime, eventTime, 7, 1,
                (MotionEvent.PointerProperties[]) dispatcher.pointerProperties, coords, 0, 0, 1.0F, 1.0F, 0, 0, 8194, 0);
        final InputManager manager = InputManager.getInstance();
        if (manager == null) {
            Logger.error("HoverController InputManager 不可用");
            event.recycle();
        } else {
            boolean ok = manager.injectInputEvent(event, 0);
            event.recycle();
            if (!ok) {
                Logger.warn("HoverController hoverMove 失败: (" + x + ", " + y + ")");
            }
        }
        // The timestamp is updated even when injection fails, so the throttle still applies.
        lastHoverTime = now;
    }

    // ---- action handlers ----

    /** 累计相对移动，由后台线程合并 flush。 */
    public final void accumulateRelativeMove(int dx, int dy) {
        // This may be called from any thread. Example: dx 3 then 4 before the flush runs gives one
        // move of 7.
        if (dx == 0 && dy == 0) {return;} // 抛弃零位移移动
        synchronized (lock) {
            if (touchActive || barrierActive) {
                Logger.debug("InputActionExec 丢弃 relative move（barrier/touch session 中）: " + dx + "," + dy);
                return;
            }
            pendingDx += dx;
            pendingDy += dy;
            if (!flushScheduled) {
                flushScheduled = true;
                executor.execute(new BackgroundTask(this, 4));
            }
        }
    }

    /** flush pending move，在后台线程单线程上执行。 */
    public final void flushPendingMove() {
        int dx, dy;
        synchronized (lock) {
            // The deltas are swapped out under the lock and applied outside it, so callers never
            // wait on injection.
            dx = pendingDx; dy = pendingDy;
            pendingDx = 0; pendingDy = 0; flushScheduled = false;
        }
        if (dx == 0 && dy == 0) {return;}
        // Deltas already collected are discarded if a session or barrier started after they were
        // queued.
        if (touchActive || barrierActive) {
            Logger.debug("InputActionExec flush 时丢弃 move（barrier/touch session 中）");
            return;
        }
        if (!ensureAuthoritativeCursor()) {return;}
        // The deltas are clamped on this side, but CursorMoveTask receives the raw dx,dy.
        this.cursorX = clampCursorX(cursorX + dx); this.cursorY = clampCursorY(cursorY + dy);
        handler.post(new CursorMoveTask(dx, dy, false));
        if (SystemClock.uptimeMillis() - lastHoverTime >= 16) {
            hoverMove(cursorX, cursorY, false);
        }
    }

    public final boolean ensureAuthoritativeCursor() {
        if (cursorReady) {return true;}
        CursorManager mgr = CursorManager.getInstance();
        if (!mgr.isInitialized()) {
            Logger.warn("InputActionExec authoritative cursor 未初始化");
            return false;
        }
        int[] center = mgr.getCenter();
        this.cursorX = center[0]; this.cursorY = center[1];
        cursorReady = true;
        return true;
    }


    /** 短按：down → 延迟 50~500ms → up，期间 barrier 生效。 */
    public final void tapAt(int x, int y, int duration) {
        if (barrierActive) {
            Logger.warn("InputActionExec tap barrier 已激活，忽略 tap");
            return;
        }
        // The barrier goes up before touchDown so moves and taps arriving during the press are
        // dropped. Action 5 clears it on touchUp.
        barrierActive = true;
        // 先向主线程投递光标按下状态
        postCursorTouchState(x, y, 0);
        // touchDown 注入后再调度 touchUp（touchUp 执行后解除 barrier）
        boolean down = TouchController.getInstance().touchDown(x, y);
        if (!down) {
            barrierActive = false;
            Logger.warn("InputActionExec tap touchDown 失败");
            return;
        }
        // Example: 20 becomes 50 and 800 becomes 500.
        int d = Math.max(50, Math.min(duration, 500));
        executor.schedule(new TouchMoveTask(this, x, y, 5), d, TimeUnit.MILLISECONDS);
    }

    /** 长按：同 tap，duration 限制在 300~2000ms。 */
    public final void longPressAt(int x, int y, int duration) {
        if (barrierActive) {
            Logger.warn("InputActionExec barrier 已激活，忽略 longPress");
            return;
        }
        barrierActive = true;
        // 先向主线程投递光标按下状态
        postCursorTouchState(x, y, 0);
        // touchDown 注入后再调度 touchUp
        boolean down = TouchController.getInstance().touchDown(x, y);
        if (!down) {
            barrierActive = false;
            Logger.warn("InputActionExec longPress touchDown 失败");
            return;
        }
        // Example: 100 becomes 300 and 5000 becomes 2000. Action 6 takes TouchMoveTask's default
        // branch.
        int d = Math.max(300, Math.min(duration, 2000));
        executor.schedule(new TouchMoveTask(this, x, y, 6), d, TimeUnit.MILLISECONDS);
    }

    // ---- delayed dispatch to main thread ----

    // 向主线程投递光标触控状态 &  action 0=DOWN, 1=MOVE, 2=UP
    public final void postCursorTouchState(int x, int y, int action) {
        handler.post(new CursorTouchStateTask(action, x, y));
    }
}
