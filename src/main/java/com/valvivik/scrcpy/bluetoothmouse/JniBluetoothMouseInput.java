/*
 * Loads a native input library extracted from the server jar and drives its create, start,
 * delivery, stop and destroy lifecycle through one native handle. Native threads call back into
 * the private onNative methods, which reach the coordinator through the ElbeLorStore holder array,
 * hand grab-state changes to its scheduler, queue matching input events and turn errors into
 * coordinator failures. The library is loaded once at class initialization, and a failed load
 * makes every start return false.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 蓝牙鼠标原生输入后端，Java 层只负责回调转发。
 */
final class JniBluetoothMouseInput implements HidTransport {

    /**
     * Evaluated once when the class initializes and never retried, so a missing or broken library
     * disables this backend for the life of the process.
     */
    private static final boolean AVAILABLE = loadLibrary();

    private final MouseOutputListener listener;
    /**
     * Native instance pointer, where 0 means none exists yet or it was destroyed; every method
     * touching it is synchronized.
     */
    private long handle;

    JniBluetoothMouseInput(MouseOutputListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses the extracted copy only when it matches the jar entry in both size and CRC32,
     * otherwise rewrites it through a temp file so a partial copy never sits under the final name.
     * Any Throwable, including link errors from System.load, is logged and yields false.
     */
    private static boolean loadLibrary() {
        try {
            String abi = BluetoothMouseFactory.detectAbi();
            File dir = new File(RuntimePaths.get().getRuntimeRoot(), "valvivik/native/" + abi);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File so = new File(dir, "libmarmot_input.so");
            String entryName = "lib/" + abi + "/libmarmot_input.so";
            try (ZipFile zip = new ZipFile(RuntimePaths.get().getScrcpyServerJar())) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) {
                    Logger.error("BtMouseNativeLoader 缺少 ABI 库: " + entryName);
                    return false;
                }
                if (!so.isFile() || so.length() != entry.getSize() || crc32(so) != entry.getCrc()) {
                    // Truncating write to a sibling .tmp file, synced to disk before the rename
                    // replaces the library.
                    File tmp = new File(dir, so.getName() + ".tmp");
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(tmp, false)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            out.write(buf, 0, n);
                        }
                        out.getFD().sync();
                    }
                    if (!tmp.renameTo(so)) {
                        return false;
                    }
                }
            }
            System.load(so.getAbsolutePath());
            return true;
        } catch (Throwable t) {
            Logger.error("BtMouseNativeLoader 加载 JNI 失败: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            return false;
        }
    }

    private static long crc32(File file) throws java.io.IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                crc.update(buf, 0, n);
            }
        }
        return crc.getValue();
    }

    @Override
    public boolean isAvailable() {
        return AVAILABLE;
    }

    @Override
    public synchronized boolean start() {
        if (!AVAILABLE) {
            return false;
        }
        if (handle == 0L) {
            handle = nativeCreate(this);
        }
        return handle != 0L && nativeStart(handle);
    }

    @Override
    public synchronized void setDelivery(boolean active) {
        if (handle != 0L) {
            nativeSetDelivery(handle, active);
        }
    }

    @Override
    public synchronized void stop() {
        if (handle != 0L) {
            nativeStop(handle);
        }
    }

    @Override
    public synchronized void close() {
        if (handle != 0L) {
            nativeDestroy(handle);
            // Resetting to 0 makes a later start create a fresh native instance instead of reusing
            // a freed one.
            handle = 0L;
        }
    }

    private static native long nativeCreate(Object owner);

    private static native boolean nativeStart(long handle);

    private static native void nativeSetDelivery(long handle, boolean active);

    private static native void nativeStop(long handle);

    private static native void nativeDestroy(long handle);

    /** 原生线程回调：抓取状态变化，转交协调器的执行器处理。 */
    @SuppressWarnings("unused")
    private void onNativeGrabState(boolean grabbed, int failStage, int deviceId,
                                   String candidate, String candidateIdentity) {
        // Assumes the listener is the ElbeLorStore built by the factory, whose holder is the
        // coordinator slot; the cast throws otherwise.
        BluetoothMouseInterceptCoordinator coordinator =
                ((BluetoothMouseInterceptCoordinator[]) ((ElbeLorStore) listener).holder)[0];
        ActivationTask task = new ActivationTask(coordinator, grabbed, failStage, deviceId,
                candidate, candidateIdentity);
        // The work runs on the coordinator's scheduler, not on the calling native thread.
        coordinator.scheduler.execute(task);
    }

    /** 原生线程回调：收到一帧已识别鼠标输入；仅当前会话且拦截激活时入队。 */
    @SuppressWarnings("unused")
    private void onNativeInputEvent(int type, long whenMs, int flags,
                                    int xRel, int yRel, int xAbs, int session) {
        BluetoothMouseInterceptCoordinator coordinator =
                ((BluetoothMouseInterceptCoordinator[]) ((ElbeLorStore) listener).holder)[0];
        // Events from a stale session, or arriving while the intercept is inactive, are dropped
        // without notice.
        if (session == coordinator.lastDeviceId && coordinator.state.active) {
            MouseScrollState event = new MouseScrollState(type, whenMs, flags, xRel, yRel, xAbs, session, false);
            // A rejected offer, meaning a full queue, ends in a coordinator failure instead of a
            // silently lost frame.
            if (!coordinator.eventQueue.offer(event)) {
                coordinator.fail("NATIVE_QUEUE_OVERFLOW");
            }
        }
    }

    /**
     * 原生错误回调。
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    @SuppressWarnings("unused")
    private void onNativeError(String code, String msg) {
        BluetoothMouseInterceptCoordinator coordinator =
                ((BluetoothMouseInterceptCoordinator[]) ((ElbeLorStore) listener).holder)[0];
        Logger.error("BtMouseIntercept native 异常 " + code + ": " + msg);
        // A null native code is reported as INTERNAL_ERROR.
        coordinator.fail(code == null ? "INTERNAL_ERROR" : code);
    }
}
