/*
 * Lists the installed apps that have a launcher entry and renders one app's icon as PNG bytes,
 * doing all PackageManager work on the main looper thread. A call made on that thread runs
 * directly. A call from another thread posts the work to mainHandler and blocks on a one-shot
 * latch until the work finishes or a timeout passes, with the result and any error handed back
 * through atomic references. listAppsOrThrow wraps failures of listApps, and getAppIconPng chains
 * loadAppIconPng, loadDrawable and encodeDrawablePng.
 */
package app.listing;

import app.util.GatewayUtils;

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
import com.valvivik.scrcpy.util.SelfRestartHelper;
import com.valvivik.scrcpy.util.SystemBinderDeathClassifier;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AppManager {

    /**
     * Shared instance; the constructor runs once, when the class is initialized.
     */
    public static final AppManager INSTANCE = new AppManager();

    /**
     * Stays null when no main looper exists at construction; callers that must post then fail,
     * listApps by throwing and getAppIconPng by returning null.
     */
    public Handler mainHandler;

    public AppManager() {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            mainHandler = new Handler(mainLooper);
        }
    }

    /**
     * Logs the failure and asks SelfRestartHelper for a restart when SystemBinderDeathClassifier
     * reports the system binder dead. It then throws AppListQueryException with the original
     * throwable as cause, so callers see one unchecked type.
     */
    public final List listAppsOrThrow() {
        try {
            return listApps();
        } catch (Throwable error) {
            Logger.error("AppManager: listApps failed: " + error.getClass().getName() + ": " + error.getMessage(), error);
            if (SystemBinderDeathClassifier.isSystemBinderDead(error)) {
                SelfRestartHelper.getInstance().requestSelfRestart("listApps_dead_system", error);
            }
            throw new AppListQueryException(error);
        }
    }

    // Package queries run on the main thread; other callers wait for the posted result.
    public final List listApps() {
        // Running inline here is required: posting and then waiting would block the very thread
        // that must run the posted task, until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return collectLaunchableApps();
        }

        Handler handler = mainHandler;
        if (handler == null) {
            throw new IllegalStateException("AppManager mainHandler is unavailable");
        }
        final AtomicReference result = new AtomicReference();
        final AtomicReference error = new AtomicReference();
        // The posted task stores either a list or a throwable and counts down in finally, so the
        // waiting caller wakes on both paths.
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(collectLaunchableApps());
                } catch (Throwable t) {
                    error.set(t);
                } finally {
                    latch.countDown();
                }
            }
        });
        // Handler.post returns false when the looper is quitting and the task would never run, so
        // failing at once avoids the 30 second wait.
        if (!posted) {
            throw new IllegalStateException("AppManager main thread rejected listApps");
        }
        try {
            // On timeout the posted task may still run later; its result is then dropped.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("AppManager listApps timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("AppManager listApps interrupted", e);
        }
        Throwable t = (Throwable) error.get();
        if (t != null) {
            // The main thread's throwable propagates unchanged, checked or not; the throw keyword
            // only ends this path for the compiler, since sneakyThrow never returns normally.
            throw sneakyThrow(t);
        }
        List apps = (List) result.get();
        if (apps == null) {
            throw new IllegalStateException("AppManager listApps returned no result");
        }
        return apps;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Runs the PackageManager queries on the calling thread; listApps is what routes callers to
     * the main thread. The first pass keeps launchable apps, and the second maps each to an
     * AppInfo and sorts them with AppSortComparator.
     */
    public final ArrayList collectLaunchableApps() {
        ArrayList apps = new ArrayList();
        PackageManager pm = FakeContext.get().getPackageManager();

        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList launchableApps = new ArrayList();
        for (ApplicationInfo appInfo : installedApps) {
            // An enabled app counts as launchable when PackageManager gives a normal launch intent
            // or, failing that, a leanback launch intent.
            if (appInfo.enabled) {
                Intent launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
                if (launchIntent == null) {
                    launchIntent = pm.getLeanbackLaunchIntentForPackage(appInfo.packageName);
                }
                if (launchIntent != null) {
                    launchableApps.add(appInfo);
                }
            } else {
                // Disabled apps have no launch intent, so resolve their launcher activities directly.
                boolean hasActivity = false;
                Intent mainIntent = new Intent("android.intent.action.MAIN");
                mainIntent.addCategory("android.intent.category.LAUNCHER");
                mainIntent.setPackage(appInfo.packageName);
                if (pm.resolveActivity(mainIntent, PackageManager.MATCH_DISABLED_COMPONENTS) != null) {
                    hasActivity = true;
                }
                if (!hasActivity) {
                    Intent leanbackIntent = new Intent("android.intent.action.MAIN");
                    leanbackIntent.addCategory("android.intent.category.LEANBACK_LAUNCHER");
                    leanbackIntent.setPackage(appInfo.packageName);
                    if (pm.resolveActivity(leanbackIntent, PackageManager.MATCH_DISABLED_COMPONENTS) != null) {
                        hasActivity = true;
                    }
                }
                if (hasActivity) {
                    launchableApps.add(appInfo);
                }
            }
        }

        for (ApplicationInfo appInfo : (ArrayList<ApplicationInfo>) launchableApps) {
            String packageName = appInfo.packageName;
            CharSequence labelCS = pm.getApplicationLabel(appInfo);
            // The label falls back to the package name when PackageManager returns null.
            String label = labelCS != null ? labelCS.toString() : packageName;
            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean isEnabled = appInfo.enabled;

            apps.add(new AppInfo(packageName, label, isSystemApp, isEnabled));

        }

        Collections.sort(apps, new AppSortComparator(null, 0));

        Logger.info("listApps: found " + apps.size() + " launchable apps");
        return apps;
    }


    /**
     * Returns PNG bytes of the icon, at most 128 pixels wide. It returns null for a null or empty
     * name, no icon, a load failure, no handler, a 10 second timeout or an interruption.
     */
    public final byte[] getAppIconPng(String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;

        int maxRes = 128;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            return loadAppIconPng(maxRes, packageName);
        }

        Handler handler = mainHandler;
        if (handler == null) {
            Logger.error("AppManager: mainHandler is null");
            return null;
        }

        final AtomicReference result = new AtomicReference();
        final CountDownLatch latch = new CountDownLatch(1);
        final int finalMaxRes = maxRes;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(loadAppIconPng(finalMaxRes, packageName));
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                Logger.warn("AppManager: getAppIconPng timeout for " + packageName);
                return null;
            }
        } catch (InterruptedException e) {
            Logger.warn("AppManager: getAppIconPng interrupted for " + packageName);
            Thread.currentThread().interrupt();
            return null;
        }

        // Null also covers a posted task that ran but found no icon.
        return (byte[]) result.get();
    }

    /**
     * Returns null when the ApplicationInfo has no icon resource (id 0) or no APK path. Otherwise
     * it loads the icon from that APK and encodes it. A missing package or any other failure
     * inside the try is logged as a warning and yields null.
     */
    public static byte[] loadAppIconPng(int maxRes, String packageName) {
        PackageManager pm = FakeContext.get().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if (ai.icon == 0 || ai.sourceDir == null) return null;

            Drawable d = loadDrawable(ai.icon, ai.sourceDir);
            if (d == null) return null;

            return encodeDrawablePng(d, maxRes);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(GatewayUtils.concat("getAppIconPng: package not found: ", packageName));
            return null;
        } catch (Throwable e) {
            Logger.warn(GatewayUtils.newBuilder("getAppIconPng: failed for ", packageName, ": ").append(e.getMessage()).toString());
            return null;
        }
    }

    // Loads the drawable from the package's APK through a separate AssetManager.
    public static Drawable loadDrawable(int resId, String sourceDir) {
        try {
            // addAssetPath is a hidden method, so it is called by reflection; any failure here or
            // in getDrawable returns null.
            AssetManager asset = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(asset, sourceDir);
            // Default metrics and configuration are used, so resources resolve for the default
            // configuration rather than the device screen.
            DisplayMetrics dm = new DisplayMetrics();
            dm.setToDefaults();
            Configuration config = new Configuration();
            config.setToDefaults();
            Resources res = new Resources(asset, dm, config);
            return res.getDrawable(resId);
        } catch (Throwable e) {
            return null;
        }
    }


    /**
     * A BitmapDrawable's own bitmap is used as is. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size, each side raised to at least 1, because a drawable
     * without an intrinsic size reports -1.
     */
    public static byte[] encodeDrawablePng(Drawable drawable, int maxRes) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(
                    Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        // Catches a BitmapDrawable that holds no bitmap or one already recycled.
        if (bitmap == null || bitmap.isRecycled()) return null;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the width is compared with maxRes, and the height keeps the aspect ratio. With
        // maxRes 128, a 192x144 bitmap becomes 128 by (int)(128/192*144) = 96, while a 100x400
        // bitmap is kept as is.
        if (w > maxRes && w > 0) {
            int targetW = maxRes;
            int targetH = Math.max(1, (int) (maxRes / (float) w * h));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
            scaled.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Only the scaled copy is recycled; the source bitmap can be the drawable's own and is
            // left alone.
            scaled.recycle();
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        return bos.toByteArray();
    }

    /**
     * 应用列表查询失败时包装底层异常。This is unchecked and uses a fixed message. The underlying
     * failure is reachable only through getCause().
     */
    public static final class AppListQueryException extends RuntimeException {
        public AppListQueryException(Throwable cause) {
            super("应用列表查询失败", cause);
        }
    }
}
