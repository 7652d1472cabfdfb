package app.input;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.input2.DelegateHolder;
import archive.zip.NamedThreadFactory;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.InputManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 单指触摸注入器：按显示屏注入 DOWN/MOVE/UP；按下后超过 TOUCH_TIMEOUT_MS 没有新事件时自动抬起并通知 listener。
 */
public final class TouchController {

    public static final long TOUCH_TIMEOUT_MS = 5000L;

    private static final TouchController INSTANCE = new TouchController();

    /** 注册的超时监听（InputActionExecutor 设置，shutdown 时清空）。 */
    public volatile DelegateHolder listener;

    /** 每次 touchDown 成功后递增，用作本次按下的令牌。 */
    public volatile long sequence = 0;

    public volatile boolean touching = false;

    public volatile int activeDisplayId = 0;

    private long downTime;
    private int lastX;
    private int lastY;

    private final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];
    private final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];

    private final ScheduledExecutorService timeoutExecutor =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(4));
    private ScheduledFuture<?> keepAlive;

    private TouchController() {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_FINGER;
        properties[0] = props;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.orientation = 0;
        c.size = 0;
        coords[0] = c;
    }

    public static TouchController getInstance() {
        return INSTANCE;
    }

    public synchronized boolean touchDown(int x, int y, int displayId) {
        long now = SystemClock.uptimeMillis();
        downTime = now;
        if (!inject(MotionEvent.ACTION_DOWN, x, y, displayId, now, 1.0f)) {
            touching = false;
            return false;
        }
        touching = true;
        activeDisplayId = displayId;
        sequence++;
        lastX = x;
        lastY = y;
        scheduleKeepAlive();
        return true;
    }

    public synchronized boolean touchMove(int x, int y, int displayId) {
        if (!touching) {
            Logger.warn("TouchController touchMove 时未按下");
            return false;
        }
        if (!inject(MotionEvent.ACTION_MOVE, x, y, displayId, SystemClock.uptimeMillis(), 1.0f)) {
            return false;
        }
        lastX = x;
        lastY = y;
        scheduleKeepAlive();
        return true;
    }

    public synchronized boolean touchUp(int x, int y, int displayId) {
        if (!touching) {
            Logger.warn("TouchController touchUp 时未按下");
            return false;
        }
        cancelKeepAlive();
        touching = false;
        lastX = x;
        lastY = y;
        return inject(MotionEvent.ACTION_UP, x, y, displayId, SystemClock.uptimeMillis(), 0.0f);
    }

    public synchronized void cancelKeepAlive() {
        if (keepAlive != null) {
            keepAlive.cancel(false);
            keepAlive = null;
        }
    }

    private void scheduleKeepAlive() {
        cancelKeepAlive();
        final long token = sequence;
        keepAlive = timeoutExecutor.schedule(() -> onTimeout(token), TOUCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void onTimeout(long token) {
        int x;
        int y;
        int displayId;
        synchronized (this) {
            if (!touching || sequence != token) {
                return;
            }
            x = lastX;
            y = lastY;
            displayId = activeDisplayId;
            touching = false;
            keepAlive = null;
            Logger.warn("TouchController 触摸超时自动抬起 x=" + x + " y=" + y + " displayId=" + displayId);
            inject(MotionEvent.ACTION_UP, x, y, displayId, SystemClock.uptimeMillis(), 0.0f);
        }
        DelegateHolder holder = listener;
        if (holder != null) {
            holder.delegate.onTouchTimeout(x, y, displayId, token);
        }
    }

    private boolean inject(int action, int x, int y, int displayId, long eventTime, float pressure) {
        InputManager im = InputManager.getInstance();
        if (im == null) {
            Logger.error("TouchController InputManager 不可用");
            return false;
        }
        MotionEvent.PointerCoords c = coords[0];
        c.x = x;
        c.y = y;
        c.pressure = pressure;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, 1, properties, coords,
                0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            InputManager.setDisplayId(event, displayId);
            boolean ok = im.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
            if (!ok) {
                Logger.warn("TouchController 注入失败 action=" + action + " x=" + x + " y=" + y + " displayId=" + displayId);
            }
            return ok;
        } finally {
            event.recycle();
        }
    }
}
