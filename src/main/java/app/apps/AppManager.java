package app.apps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.valvivik.scrcpy.protocol.AppInfo;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 应用管理器，负责扫描已安装的启动器应用并加载应用图标。
 * 
 * 应用列表与图标的获取都会切换到 Android 主线程执行，调用方线程等待结果。
 */
public final class AppManager {

    public static final AppManager INSTANCE = new AppManager();

    /**
     * This stays null when there is no main looper. Off the main thread, both public methods then
     * return an empty result without posting anything.
     */
    public Handler mainHandler;

    public AppManager() {
        // 在单例初始化时获取主线程 Handler，用于后续切线程调度等待的结果
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            mainHandler = new Handler(mainLooper);
        }
    }

    /**
     * 将任意 Drawable 转成 PNG 字节数组。
     */
    public static byte[] toPngBytes(Drawable drawable, int pngWidth) {
        // 1. 获取 Bitmap
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1. Clamping to 1 keeps createBitmap from
            // getting a zero or negative size.
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        // A BitmapDrawable can hold no bitmap or a recycled one, and neither can be compressed.
        if (bitmap == null || bitmap.isRecycled()) return null;

        // 2. 按目标宽度等比缩放
        int origW = bitmap.getWidth();
        final int origH = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Images are only ever scaled down and keep their aspect ratio. For example, 512x256 with
        // pngWidth 128 gives 128x64, while a 96-wide image is kept as it is.
        if (origW > pngWidth && origW > 0) {
            // The height is clamped to 1 so a very wide, short image does not round down to zero.
            int outH = Math.max(1, (int) ((float) pngWidth / (float) origW * (float) origH));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, pngWidth, outH, true);
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Only the scaled copy is recycled, because the source bitmap can belong to the
            // drawable.
            scaled.recycle();
        } else {
            // 无需缩放，直接压缩原图
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        return out.toByteArray();
    }

    /**
     * 加载指定包名的应用图标，返回 PNG 字节数组。
     */
    public static byte[] loadIconPng(int size, String packageName) {
        PackageManager pm = FakeContext.get().getPackageManager();
        try {
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // Icon id 0 means no icon. A missing package, a drawable that cannot be loaded and any
            // other error also return null.
            if (ai.icon != 0 && ai.sourceDir != null) {
                Drawable drawable = loadDrawable(ai.icon, ai.sourceDir);
                if (drawable != null) {
                    return toPngBytes(drawable, size);
                }
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            Logger.warn("getAppIconPng: package not found: " + packageName);
        } catch (Throwable t) {
            Logger.warn("getAppIconPng: failed for " + packageName + ": " + t.getMessage());
        }
        return null;
    }

    /**
     * 获取所有已启用且可启动的应用列表。
     */
    public static ArrayList listLaunchableApps() {
        ArrayList result = new ArrayList();
        PackageManager pm = FakeContext.get().getPackageManager();

        // 遍历所有已安装应用，过滤出已启用且可启动的应用
        ArrayList launchables = new ArrayList();
        // Disabled apps are skipped. An app counts as launchable if it has either a normal or a
        // leanback launch intent.
        List installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (Object o : installed) {
            android.content.pm.ApplicationInfo ai = (android.content.pm.ApplicationInfo) o;
            if (!ai.enabled) continue;
            String pkg = ai.packageName;
            Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
            if (launchIntent == null) {
                launchIntent = pm.getLeanbackLaunchIntentForPackage(pkg);
            }
            if (launchIntent != null) {
                launchables.add(ai);
            }
        }

        // 构建应用信息列表
        for (Object o : launchables) {
            android.content.pm.ApplicationInfo ai = (android.content.pm.ApplicationInfo) o;
            String pkg = ai.packageName;
            CharSequence applicationLabel = pm.getApplicationLabel(ai);
            // The package name is used when the app has no label.
            String label = applicationLabel != null ? applicationLabel.toString() : pkg;
            boolean isSystem = (ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            result.add(new AppInfo(pkg, label, isSystem));
        }

        // 排序
        Collections.sort(result, new AppInfoComparator());

        Logger.info("listApps: found " + result.size() + " launchable apps");
        return result;
    }

    /**
     * 从 APK 路径加载指定资源 ID 的 Drawable。
     */
    public static Drawable loadDrawable(int resId, String apkPath) {
        try {
            // 反射创建 AssetManager 并添加资源包
            AssetManager am = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apkPath);

            // 初始化显示与配置参数
            DisplayMetrics metrics = new DisplayMetrics();
            // Default metrics and configuration select the default resource variants for the icon.
            metrics.setToDefaults();
            Configuration config = new Configuration();
            config.setToDefaults();

            Resources res = new Resources(am, metrics, config);
            return res.getDrawable(resId);
        } catch (Throwable t) {
            return null;
        }
    }
    // ========================================================================
    // 公开 API
    // ========================================================================

    public final byte[] getAppIconPng(String packageName) {
        // A null or empty package name returns null without posting to the main thread.
        if (packageName == null || packageName.isEmpty()) return null;

        // 若已在主线程，直接执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Running inline here is required. Posting and then blocking the main thread would
            // stop the task from running until the timeout.
            return loadIconPng(128, packageName);
        }

        // 否则切换到主线程并等待完成
        Handler mainHandler = this.mainHandler;
        if (mainHandler == null) {
            Logger.error("AppManager: mainHandler is null");
            return null;
        }
        AtomicReference result = new AtomicReference();
        CountDownLatch latch = new CountDownLatch(1);
        IconTask task = new IconTask(this, result, packageName, latch);

        mainHandler.post(task);
        try {
            // The wait is limited to 10 seconds. After a timeout the posted task can still run
            // later, and its result is discarded.
            boolean success = latch.await(10, TimeUnit.SECONDS);
            if (!success) {
                Logger.warn("AppManager: getAppIconPng timeout for " + packageName);
                return null;
            }
            return (byte[]) result.get();
        } catch (InterruptedException ie) {
            Logger.warn("AppManager: getAppIconPng interrupted for " + packageName);
            return null;
        }
    }

    public final List listApps() {
        // 在主线程直接返回结果
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return listLaunchableApps();
        }

        // 切到主线程并等待
        Handler mainHandler = this.mainHandler;
        if (mainHandler == null) {
            Logger.error("AppManager: mainHandler is null");
            return Collections.emptyList();
        }

        AtomicReference result = new AtomicReference();
        CountDownLatch latch = new CountDownLatch(1);
        MainThreadTask task = new MainThreadTask(this, result, latch, 0);

        mainHandler.post(task);
        try {
            // Listing gets a longer 30-second limit. A timeout or interrupt returns an empty list
            // rather than null.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                Logger.error("AppManager: listApps timeout");
                return Collections.emptyList();
            }
            return (List) result.get();
        } catch (InterruptedException ie) {
            Logger.error("AppManager: listApps interrupted");
            return Collections.emptyList();
        }
    }
}
