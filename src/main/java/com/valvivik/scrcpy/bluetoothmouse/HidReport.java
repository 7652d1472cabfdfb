package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 一次按键注入的 KeyEvent 参数。
 */
public final class HidReport {
    public final long downTime;
    public final long eventTime;
    public final int action;
    public final int keyCode;
    public final int repeat;
    public final int metaState;
    public final int scanCode;
    public final int flags;
    public final int source;

    public HidReport(long downTime, long eventTime, int action, int keyCode, int repeat, int metaState,
            int scanCode, int flags, int source) {
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = action;
        this.keyCode = keyCode;
        this.repeat = repeat;
        this.metaState = metaState;
        this.scanCode = scanCode;
        this.flags = flags;
        this.source = source;
    }
}
