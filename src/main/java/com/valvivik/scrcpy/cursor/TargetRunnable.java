package com.valvivik.scrcpy.cursor;

/**
 * 按 {@code kind} 分派到目标对象的 Runnable。
 * <ul>
 *   <li>kind=0 → {@link BlackCoverManager.BlackCoverRenderer}</li>
 *   <li>其他 → {@link WindowManagerRenderer} 的 Insets 校准</li>
 * </ul>
 */
public final class TargetRunnable implements Runnable {

    // kind 值定义
    static final int KIND_BC_SHOW = 0;
    static final int KIND_WM_INSETS = 1;

    public final int kind;
    public final Object target;

    public TargetRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case KIND_BC_SHOW:
                BlackCoverManager.BlackCoverRenderer.runShow((BlackCoverManager.BlackCoverRenderer) target);
                return;
            // Any kind other than KIND_BC_SHOW lands here. The target must then be a
            // WindowManagerRenderer, or the cast throws ClassCastException.
            default:
                WindowManagerRenderer.refreshInsets((WindowManagerRenderer) target);
                return;
        }
    }
}
