/*
 * Loads one package's icon as a PNG at a fixed size of 128, stores it in iconHolder and then
 * counts down doneLatch. Any failure is logged and stored as null. Because the countdown sits in
 * finally, a thread waiting on the latch is always released and then finds either the icon or
 * null.
 */
package app.listing;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 加载应用图标 PNG 并在完成后释放等待的闭锁。
 */
public final class IconLoadTask implements Runnable {

    public final AppManager appManager;
    public final AtomicReference iconHolder;
    public final String packageName;
    public final int iconSize;
    public final CountDownLatch doneLatch;

    public IconLoadTask(AppManager appManager,
                 AtomicReference iconHolder,
                 String packageName,
                 CountDownLatch doneLatch) {
        this.appManager = appManager;
        this.iconHolder = iconHolder;
        this.packageName = packageName;
        this.iconSize = 128;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        try {
            iconHolder.set(AppManager.loadAppIconPng(iconSize, packageName));
        } catch (Throwable t) {
            Logger.warn("AppManager: getAppIconPng failed: " + t.getMessage());
            iconHolder.set(null);
        } finally {
            doneLatch.countDown();
        }
    }
}
