/*
 * Runnable that forwards one step of a cursor touch session to CursorManager. The epoch is
 * compared with the executor's touchSequence when the task runs, so a task queued under an older
 * sequence is dropped. Action 0 is a down followed by onPress, action 1 is a move, and action 2 is
 * an up followed by onRelease. FOLLOW_TOUCH mode uses the onFollowingTouch callbacks and any other
 * mode uses the plain onTouch callbacks. Any failure is caught and logged with the action, session
 * id and mode.
 */
package app.input2;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.util.Logger;

public final class CursorTouchStateTask implements Runnable {

    public final int action;

    public final InputActionExecutor session;

    public final PointerAnchor mode;

    /**
     * Read only for the error log message; the staleness check uses epoch instead.
     */
    public final long sessionId;

    public final int x;

    public final int y;

    public final boolean pressed;

    public final int buttonState;

    /**
     * Value of executor.touchSequence when the task was created; a mismatch at run time makes the
     * task a no-op.
     */
    public final int epoch;

    public CursorTouchStateTask(InputActionExecutor session, int epoch, int action, PointerAnchor mode, int x, int y, boolean pressed, int buttonState, long sessionId) {
        this.session = session;
        this.epoch = epoch;
        this.action = action;
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.pressed = pressed;
        this.buttonState = buttonState;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        InputActionExecutor executor = this.session;
        int epoch = this.epoch;
        int action = this.action;
        PointerAnchor mode = this.mode;
        int x = this.x;
        int y = this.y;
        boolean pressed = this.pressed;
        int buttonState = this.buttonState;
        long sessionId = this.sessionId;
        executor.getClass();
        try {
            if (executor.touchSequence != epoch) {
                return;
            }
            executor.cursorBridge.getClass();
            // With no initialized cursor, every action is skipped without a log entry.
            if (!ElbeLorStore.isCursorInitialized()) {
                return;
            }
            PointerAnchor followTouch = PointerAnchor.FOLLOW_TOUCH;
            // For a down, the position call always comes before onPress, just as the up branch
            // calls onTouchUp or onFollowingTouchUp before onRelease.
            if (action == 0) {
                if (mode == followTouch) {
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onFollowingTouchDown(x, y);
                } else {
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onTouchDown(x, y, false, 0);
                }
                executor.cursorBridge.getClass();
                CursorManager.getInstance().onPress();
                return;
            }
            // Action values other than 0, 1 and 2 return here with no effect.
            if (action != 1) {
                if (action != 2) {
                    return;
                }
                if (mode == followTouch) {
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onFollowingTouchUp(x, y);
                } else {
                    executor.cursorBridge.getClass();
                    CursorManager.getInstance().onTouchUp();
                }
                executor.cursorBridge.getClass();
                CursorManager.getInstance().onRelease();
                return;
            }
            // Only the plain move passes the pressed flag and button state; the follow-touch move
            // takes just the coordinates.
            if (mode == followTouch) {
                executor.cursorBridge.getClass();
                CursorManager.getInstance().onFollowingTouchMove(x, y);
            } else {
                executor.cursorBridge.getClass();
                CursorManager.getInstance().onTouchMove(x, y, pressed, buttonState);
            }
        } catch (Throwable error) {
            Logger.error("InputActionExec updateCursorTouchState 主线程异常(action=" + action + ", sessionId=" + sessionId + ", mode=" + mode + "): " + error.getMessage());
        }
    }
}
