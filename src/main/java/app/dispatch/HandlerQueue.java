package app.dispatch;

/**
 * One entry per dispatch queue. capacity bounds its pending tasks, and label appears in the
 * QueuedTask logs.
 */
public enum HandlerQueue {
    FAST(512, "fast"),
    HEALTH(16, "health"),
    IME(64, "ime"),
    SLOW(128, "slow"),
    CLIPBOARD(16, "clipboard"),
    SCREEN(64, "screen"),
    SCREEN_START(8, "screenStart"),
    FILE_BROWSE(32, "fileBrowse"),
    ICON(64, "icon"),
    FILE_TRANSFER(128, "fileTransfer"),
    MEDIA_CAPTURE(32, "mediaCapture"),
    UPLOAD(256, "upload"),
    INSTALL(4, "install"),
    SHELL(16, "shell");

    public final String label;
    public final int capacity;

    HandlerQueue(int capacity, String label) {
        this.label = label;
        this.capacity = capacity;
    }
}
