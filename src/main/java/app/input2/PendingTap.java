package app.input2;

import java.util.concurrent.Future;

/**
 * 已按下、等待定时抬起的一次 tap；token 为按下时 TouchController 的序号。
 */
public final class PendingTap {
    public final long token;
    public final InputSource source;
    public final DurationPolicy policy;
    public final int x;
    public final int y;
    public final int displayId;
    public volatile Future future;

    public PendingTap(long token, InputSource source, DurationPolicy policy, int x, int y, int displayId) {
        this.token = token;
        this.source = source;
        this.policy = policy;
        this.x = x;
        this.y = y;
        this.displayId = displayId;
    }
}
