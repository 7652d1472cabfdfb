package com.valvivik.scrcpy.cursor;

/**
 * 按 {@code kind} 分派到 {@link CursorManager} 的 Runnable。
 * <ul>
 *   <li>kind=0 → {@code onRelease()}</li>
 *   <li>其他 → {@code runAutoHide()}</li>
 * </ul>
 */
public final class CursorManagerRunnable implements Runnable {

    static final int KIND_RELEASE = 0;

    public final int kind;
    public final CursorManager manager;

    /**
     * The manager comes before the kind in the argument order.
     */
    public CursorManagerRunnable(CursorManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case KIND_RELEASE:
                manager.onRelease();
                return;
            // Every kind other than KIND_RELEASE runs the idle auto-hide, with the manager passed
            // explicitly.
            default:
                CursorManager.runAutoHide(manager);
                return;
        }
    }
}
