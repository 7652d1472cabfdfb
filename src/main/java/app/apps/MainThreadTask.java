package app.apps;

import com.valvivik.scrcpy.util.Logger;

import app.dispatch.MessageHandler2;
import app.dispatch.MsgDispatcher;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 按 kind 执行的任务：在主线程列出应用，或分发二进制帧。
 */
public final class MainThreadTask implements Runnable {
    /**
     * Kind 0 expects an AppManager, an AtomicReference and a CountDownLatch. Any other kind
     * expects a MsgDispatcher, a MessageHandler2 and a byte array. A mismatch throws
     * ClassCastException in run().
     */
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object payload;

    public MainThreadTask(Object target, Object arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AppManager app = (AppManager) target;
                AtomicReference result = (AtomicReference) arg;
                CountDownLatch latch = (CountDownLatch) payload;
                try {
                    result.set(app.listLaunchableApps());
                } catch (Throwable e) {
                    Logger.error("AppManager: listApps on main thread failed: " + e.getMessage());
                    // On failure the waiting caller gets an empty list, never null.
                    result.set(Collections.emptyList());
                } finally {
                    // The countdown is in finally so the waiting thread is released even when
                    // listing throws.
                    latch.countDown();
                }
                break;
            }
            default: {
                MsgDispatcher coord = (MsgDispatcher) target;
                MessageHandler2 session = (MessageHandler2) arg;
                byte[] data = (byte[]) payload;
                coord.fileUploadHandler.handleBinaryFrame(session, data);
                break;
            }
        }
    }
}
