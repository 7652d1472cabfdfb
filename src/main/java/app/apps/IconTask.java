package app.apps;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 在主线程加载应用图标的任务。
 */
public final class IconTask implements Runnable {
    public final AppManager app;
    public final AtomicReference result;
    public final String packageName;
    public final int iconSize;
    public final CountDownLatch latch;

    public IconTask(AppManager app, AtomicReference result, String packageName, CountDownLatch latch) {
        this.app = app;
        this.result = result;
        this.packageName = packageName;
        // The width is fixed at 128 pixels, the same size getAppIconPng uses when it is already on
        // the main thread.
        this.iconSize = 128;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            result.set(app.loadIconPng(iconSize, packageName));
        } catch (Throwable t) {
            Logger.warn("AppManager: getAppIconPng failed: " + t.getMessage());
            result.set(null);
        } finally {
            // The countdown is in finally so the waiting caller wakes up even after a failure,
            // which leaves null as the result.
            latch.countDown();
        }
    }
}
