/*
 * Packages one deferred action as a Runnable so it can be posted and run later. The action is
 * either a screen-change call on a BluetoothMouseInterceptCoordinator or a Bluetooth-mouse scroll
 * sent through an InputActionExecutor. The constructor used sets taskKind, and run() casts the
 * three Object fields back to the types that constructor stored, so the fields mean something only
 * together with taskKind. The scroll path releases the Bluetooth mouse source and flushes relative
 * motion. It then checks the cursor and the target display and injects the wheel event at the
 * cursor position. Unless touch is active it also posts a cursor move to the main thread, and it
 * reports a failure to the first coordinator.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import app.input2.CursorMoveTask;
import app.input2.DisplaySnapshot;
import app.input2.InputActionExecutor;
import app.input2.InputSource;
import com.valvivik.scrcpy.util.Logger;

public final class BluetoothMouseScrollTask implements Runnable
{
    /**
     * Holds the coordinator for kinds 0 and 1 and the InputActionExecutor for the scroll kind;
     * run() casts it to match taskKind.
     */
    public final Object owner;
    /**
     * Holds the IntPair target for screen changes; for scroll it is always
     * InputSource.BLUETOOTH_MOUSE.
     */
    public final Object payload;
    /**
     * Holds the MouseProfile for screen changes; for scroll it is the coordinator array, which may
     * be null.
     */
    public final Object callback;
    /**
     * First int argument for screen changes; vertical scroll amount for scroll.
     */
    public final int primaryValue;
    /**
     * Second int argument for screen changes; horizontal scroll amount for scroll.
     */
    public final int secondaryValue;
    /**
     * Chooses the branch in run(): 0 and 1 call onScreenChanged, and any other value runs the
     * scroll path; the scroll constructor sets 2.
     */
    public final int taskKind;

    /**
     * Stores the arguments in the slots where run() reads them back for onScreenChanged. taskKind
     * must be 0 or 1 here, because any other value sends run() down the scroll path, where casting
     * a coordinator to InputActionExecutor throws ClassCastException.
     */
    public BluetoothMouseScrollTask(BluetoothMouseInterceptCoordinator owner,
                                    int primaryValue,
                                    IntPair target,
                                    int secondaryValue,
                                    MouseProfile reporter,
                                    int taskKind)
    {
        this.taskKind = taskKind;
        this.owner = owner;
        this.primaryValue = primaryValue;
        this.payload = target;
        this.secondaryValue = secondaryValue;
        this.callback = reporter;
    }

    /**
     * Scroll constructor: fixes taskKind to 2 and the source to the Bluetooth mouse. The callbacks
     * array may be null, and then failures are only logged.
     */
    public BluetoothMouseScrollTask(InputActionExecutor owner,
                                    BluetoothMouseInterceptCoordinator[] callbacks,
                                    int vertical,
                                    int horizontal)
    {
        taskKind = 2;
        this.owner = owner;
        this.payload = InputSource.BLUETOOTH_MOUSE;
        this.callback = callbacks;
        this.primaryValue = vertical;
        this.secondaryValue = horizontal;
    }

    @Override
    public void run()
    {
        switch (taskKind)
        {
            case 0:
                ((BluetoothMouseInterceptCoordinator) owner).onScreenChanged(
                        primaryValue,
                        (IntPair) payload,
                        secondaryValue,
                        (MouseProfile) callback);
                return;
            case 1:
                ((BluetoothMouseInterceptCoordinator) owner).onScreenChanged(
                        primaryValue,
                        (IntPair) payload,
                        secondaryValue,
                        (MouseProfile) callback);
                return;
            default:
            {
                InputActionExecutor executor = (InputActionExecutor) owner;
                InputSource source = (InputSource) payload;
                BluetoothMouseInterceptCoordinator[] callbacks = (BluetoothMouseInterceptCoordinator[]) callback;
                int vertical = primaryValue;
                int horizontal = secondaryValue;
                // Both steps run before any readiness check, so the source is released and motion
                // is flushed even when the scroll is later skipped.
                executor.onSourceReleased(source);
                executor.flushRelativeMove();
                String skippedReason;
                // Checks run in order and the first failure sets skippedReason: cursor not ready,
                // then a missing or zero-sized display, then a cursor off that display; the last
                // two share one reason string.
                if (!executor.ensureCursorTarget())
                {
                    skippedReason = "cursor_not_ready";
                }
                else
                {
                    DisplaySnapshot target = executor.findFlyingMouseTarget();
                    if (target == null || target.width <= 0 || target.height <= 0)
                    {
                        skippedReason = "display_not_ready";
                    }
                    else if (!executor.isCursorOnTarget(target))
                    {
                        skippedReason = "display_not_ready";
                    }
                    else
                    {
                        // The cursor coordinates go through clampIndex with the display's width
                        // and height, and the same x, y feed both the injection and the cursor
                        // move task.
                        int x = InputActionExecutor.clampIndex(executor.cursorX, target.width);
                        int y = InputActionExecutor.clampIndex(executor.cursorY, target.height);
                        boolean injected;
                        try
                        {
                            // Any Throwable from injection is logged and treated as a failed
                            // injection, so the cursor move step below still runs.
                            injected = executor.cursorBridge.injectScroll(
                                    x, y, vertical, horizontal, target.displayId);
                        }
                        catch (Throwable ex)
                        {
                            Logger.error("InputActionExec 鼠标滚轮注入异常: " + ex.getMessage());
                            injected = false;
                        }
                        // Posted after injection whether or not it succeeded, but only while no
                        // touch is active.
                        if (!executor.touchActive)
                        {
                            executor.cursorBridge.postToMainThread(
                                    new CursorMoveTask(executor, x, y, true));
                        }
                        // Success returns with no callback and no error log; a failed injection
                        // falls through with reason inject_failed.
                        if (injected)
                        {
                            return;
                        }
                        skippedReason = "inject_failed";
                    }
                }
                // Every failure path reports SCROLL_INJECTION_FAILED once when callbacks are
                // given; the coordinator array's first element receives it.
                if (callbacks != null)
                {
                    callbacks[0].fail("SCROLL_INJECTION_FAILED");
                }
                // Logs once per failed scroll with the first reason found; for example, a
                // zero-width display logs reason display_not_ready.
                Logger.error("InputActionExec 鼠标滚轮无法保持原生行为 reason=" + skippedReason);
                return;
            }
        }
    }
}
