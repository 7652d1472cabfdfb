/*
 * Runs one of four background jobs chosen by kind, with target, first, second and third cast to
 * that job's types. Kind 0 loads launchable apps and any kind other than 0, 1 or 2 initializes the
 * cursor manager. Both of these hand back a result or a Throwable through shared holders and count
 * down a latch in finally, so a waiting thread wakes even on failure. Kind 1 ends a touch gesture
 * on an input executor, picking the release point and clearing the session state. Kind 2 installs
 * a runtime after a delay and always clears the manager's installing flag.
 */
package app.listing;

import app.input.TouchController;
import app.input2.InputActionExecutor;
import app.input2.InputSource;
import app.input2.PointerAnchor;
import app.input2.TouchSession;
import app.runtime.AbiEntry;
import app.runtime.ActiveRuntime;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeListener;
import app.runtime.RuntimeManifest;
import app.tracestats.InputTraceStats;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.bluetoothmouse.IntPair;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

import elbelor.ElbeLorSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 按 kind 分派的后台任务：加载可启动应用、抬起触摸、安装运行时、初始化光标。
 */
public final class BackgroundTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The waiting thread is released only after either launchableApps or appLoadError
                // has been set, because countDown sits in finally after both paths.
                AppManager manager = (AppManager) target;
                AtomicReference launchableApps  = (AtomicReference) first;
                AtomicReference appLoadError    = (AtomicReference) second;
                CountDownLatch  appLoadLatch    = (CountDownLatch) third;
                try {
                    launchableApps.set(manager.collectLaunchableApps());
                } catch (Throwable t) {
                    appLoadError.set(t);
                } finally {
                    appLoadLatch.countDown();
                }
                return;

            case 1: {
                InputActionExecutor executor = (InputActionExecutor) target;
                InputSource    source  = (InputSource) first;
                Integer          x     = (Integer) second;
                Integer          y     = (Integer) third;
                // With no active touch there is nothing to release. The cursor flag is still
                // reset, so a later touchUp will not fall back to touchX/touchY.
                if (!executor.touchActive) {
                    executor.cursorInitialized = false;
                    return;
                }
                TouchSession s = executor.session;
                // Only the source that opened the session may end it. On a mismatch, the session
                // and all executor state stay as they were.
                if (s == null || s.source != source) {
                    Logger.warn("InputActionExec touchUp 来源不匹配 source=" + source
                            + " activeSource=" + executor.describeSession());
                    return;
                }
                executor.cancelScheduledTasks();
                int lx;
                int ly;
                // The release point is chosen in this order: the follow-touch anchor, then
                // explicit x/y, then the last touch position, then the cursor target. If none is
                // available, only a warning is logged and the touch stays active.
                if (s.anchor == PointerAnchor.FOLLOW_TOUCH && executor.followState != null) {
                    lx = executor.followState.anchorX;
                    ly = executor.followState.anchorY;
                } else if (x != null && y != null) {
                    lx = x;
                    ly = y;
                } else if (executor.cursorInitialized) {
                    lx = executor.touchX;
                    ly = executor.touchY;
                } else if (executor.ensureCursorTarget()) {
                    lx = executor.cursorX;
                    ly = executor.cursorY;
                } else {
                    Logger.warn("InputActionExec touchUp: 坐标缺失且光标未初始化");
                    return;
                }
                int screenX;
                int screenY;
                int displayX;
                int displayY;
                // Follow-touch sessions clamp into the session display's width and height and use
                // the same point as both display and screen coordinates. Other anchors clamp the
                // display and screen coordinates separately.
                if (s.anchor == PointerAnchor.FOLLOW_TOUCH) {
                    displayX = InputActionExecutor.clampIndex(lx, s.display.width);
                    displayY = InputActionExecutor.clampIndex(ly, s.display.height);
                    IntPair committed = executor.followState != null
                            ? new IntPair(executor.followState.cursorX, executor.followState.cursorY)
                            : new IntPair(executor.touchX, executor.touchY);
                    // If the release point differs from the last committed point, a final move is
                    // injected first. If that move fails, the up falls back to the committed
                    // point: for example, committed (100,200) with target (105,210) and a failed
                    // move gives an up at (100,200).
                    if (committed.first != displayX
                            || committed.second != displayY) {
                        boolean moved = executor.touchDownAt(
                                displayX,
                                displayY,
                                s.display.displayId);
                        if (!moved) {
                            displayX = committed.first;
                            displayY = committed.second;
                            executor.cursorX = displayX;
                            executor.cursorY = displayY;
                            Logger.warn("InputActionExec FOLLOW_TOUCH 最终 MOVE 失败，回退到最后成功点 sessionId="
                                    + s.sessionId);
                        }
                    }
                    screenX = displayX;
                    screenY = displayY;
                } else {
                    displayX = executor.clampDisplayX(lx);
                    displayY = executor.clampDisplayY(ly);
                    screenX = executor.clampScreenX(lx);
                    screenY = executor.clampScreenY(ly);
                }
                ElbeLorStore bridge = executor.cursorBridge;
                int displayId = s.display.displayId;
                bridge.getClass();
                // The injection result is only logged. The local session fields are cleared
                // whether or not it succeeded, so a failed injection does not leave the executor
                // in an active touch.
                boolean ok = TouchController.getInstance().touchUp(displayX, displayY, displayId);
                InputTraceStats.recordTouch("touchUp", displayX, displayY);
                int seq = executor.nextTouchSequence();
                executor.invalidateFollowMove();
                executor.enqueueTouchEvent(screenX, screenY, 2, seq, 0, s.sessionId, s.anchor, false);
                executor.touchActive     = false;
                executor.cursorInitialized = false;
                executor.session         = null;
                executor.followState     = null;
                if (!ok) {
                    Logger.warn("InputActionExec touchUp 注入失败但已清理本地会话"
                            + " source=" + source
                            + " sessionId=" + s.sessionId
                            + " displayId=" + s.display.displayId);
                }
                return;
            }

            case 2:
                RemoteRuntimeManager mgr = (RemoteRuntimeManager) target;
                RuntimeManifest manifest = (RuntimeManifest) first;
                AbiEntry abiEntry = (AbiEntry) second;
                ActiveRuntime active = (ActiveRuntime) third;
                String preloadPath = RemoteRuntimeManager.manifestPath;
                try {
                    // The install starts after a fixed 5-second wait. An interrupt restores the
                    // thread's interrupt flag without reporting failure. Any other exception is
                    // logged, recorded for the ABI entry and passed to the listener if one is set.
                    Thread.sleep(5000);
                    mgr.installFromOci(manifest, abiEntry, active);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Logger.warn("RemoteRuntime runtime 安装线程被中断");
                } catch (Exception e) {
                    Logger.error("RemoteRuntime runtime 安装失败: " + e.getMessage(), e);
                    RemoteRuntimeManager.recordFailure(abiEntry, e.getMessage());
                    RuntimeListener l = mgr.listener;
                    if (l != null) l.onRuntimeUnavailable("failed", e.getMessage());
                } finally {
                    // Placed in finally so the flag returns to false after success, failure and
                    // interrupt alike.
                    mgr.installing.set(false);
                }
                return;

            default:
                ElbeLorSettings settings = (ElbeLorSettings) target;
                CursorManager[] holder = (CursorManager[]) first;
                Throwable[] errorHolder = (Throwable[]) second;
                CountDownLatch latch = (CountDownLatch) third;
                try {
                    CursorManager man = CursorManager.getInstance();
                    // The halo scale is set before init. The initialized state is checked again
                    // after init, and a manager that is still uninitialized becomes an
                    // IllegalStateException, which reaches the waiting thread through errorHolder.
                    man.setCursorHaloScale((float) settings.cursorHaloScale);
                    if (!man.isInitialized()) {
                        man.init();
                    }
                    if (!man.isInitialized()) {
                        throw new IllegalStateException("CursorManager 初始化失败");
                    }
                    holder[0] = man;
                } catch (Throwable t) {
                    errorHolder[0] = t;
                } finally {
                    latch.countDown();
                }
        }
    }
}
