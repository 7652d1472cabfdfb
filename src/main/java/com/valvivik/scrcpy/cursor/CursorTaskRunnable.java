package com.valvivik.scrcpy.cursor;

/**
 * 按任务类型分发到光标与黑色覆盖管理器的 Runnable
 */
public final class CursorTaskRunnable implements Runnable {

    /**
     * 0 = CursorManager.onRelease()
     * 1 = CursorManager.runAutoHide()
     * 其他 = BlackCoverManager$1.runDismiss()
     */
    public final int kind;

    /** 此任务执行时需要访问的对象 */
    public final Object target;

    /**
     * The argument order is target then kind, the reverse of the field order.
     */
    public CursorTaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind decides the cast of target, so a mismatched target throws ClassCastException here.
        // Any kind other than 0 or 1 goes to BlackCoverManager$1.
        switch (kind) {
            case 0:
                ((com.valvivik.scrcpy.cursor.CursorManager) target).onRelease();
                break;
            case 1:
                CursorManager.runAutoHide((CursorManager) target);
                break;
            default:
                BlackCoverManager$1.runDismiss((BlackCoverManager$1) target);
                break;
        }
    }
}
