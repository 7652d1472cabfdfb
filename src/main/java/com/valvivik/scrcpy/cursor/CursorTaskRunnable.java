package com.valvivik.scrcpy.cursor;

/**
 * 按任务类型分发到光标管理器的 Runnable
 */
public final class CursorTaskRunnable implements Runnable {

    /**
     * 0 = CursorManager.onRelease()
     * 其他 = CursorManager.runAutoHide()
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
        switch (kind) {
            case 0:
                ((com.valvivik.scrcpy.cursor.CursorManager) target).onRelease();
                break;
            default:
                CursorManager.runAutoHide((CursorManager) target);
                break;
        }
    }
}
