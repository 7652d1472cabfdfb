package com.valvivik.scrcpy.host;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * Host part of the test machine: on a device the package manager and the `pm` tool share one
 * package database. Before each package query, what the `pm` stand-in holds (its store under
 * $STUB_STATE_DIR) is brought into Robolectric's package manager as a device's package manager
 * scans an installed APK: the framework's own parser reads the APK (activities with their intent
 * filters, label, icon resource), so installed apps are listed, have launch intents, answer HOME
 * and load their icon from the APK; a package pm no longer holds is removed. Such a package's
 * resources are its APK's, so a label such as @string/app_name reads as the app's own name. The framework package
 * `android`, which every device has, is known as well. Other packages are Robolectric's.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {

    private static final File STATE = new File(
            System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"), "pm");

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        sync();
        return super.getPackageInfo(packageName, flags);
    }

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, Object flags) throws PackageManager.NameNotFoundException {
        sync();
        return super.getPackageInfo(packageName, flags);
    }

    @Override
    @Implementation
    protected List<ApplicationInfo> getInstalledApplications(int flags) {
        sync();
        return super.getInstalledApplications(flags);
    }

    @Override
    @Implementation
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        sync();
        return super.queryIntentActivities(intent, flags);
    }

    @Override
    @Implementation
    protected Resources getResourcesForApplication(ApplicationInfo app) throws PackageManager.NameNotFoundException {
        if (app.sourceDir == null || !app.sourceDir.startsWith(STATE + "/app/")) {
            return super.getResourcesForApplication(app);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(app.sourceDir);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        Configuration config = new Configuration();
        config.setToDefaults();
        return new Resources(assets, metrics, config);
    }

    private void sync() {
        synchronized (HostPackages.class) {
            if (getInternalMutablePackageInfo("android") == null) {
                installPackage(framework());
            }
            Set<String> held = new HashSet<>();
            for (String line : readStore()) {
                String[] entry = line.split("\t");
                if (entry.length != 4) {
                    continue;
                }
                held.add(entry[0]);
                File apk = new File(entry[3]);
                PackageInfo known = getInternalMutablePackageInfo(entry[0]);
                if (known == null || known.lastUpdateTime != apk.lastModified()) {
                    if (known != null) {
                        removePackage(entry[0]);
                    }
                    scan(entry, apk);
                }
            }
            for (PackageInfo info : super.getInstalledPackages(0)) {
                String sourceDir = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
                if (sourceDir != null && sourceDir.startsWith(STATE + "/app/") && !held.contains(info.packageName)) {
                    removePackage(info.packageName);
                }
            }
        }
    }

    /** The APK pm installed, parsed by the framework; install time is the copy's time, as on a device. */
    private void scan(String[] entry, File apk) {
        try {
            PackageParser.Package parsed = ShadowPackageParser.callParsePackage(apk.toPath());
            parsed.applicationInfo.sourceDir = apk.getPath();
            parsed.applicationInfo.publicSourceDir = apk.getPath();
            addPackageInternal(parsed);
        } catch (RuntimeException e) {
            // What the framework's parser refuses is still the package pm holds, without components.
            PackageInfo info = new PackageInfo();
            info.packageName = entry[0];
            info.versionCode = Integer.parseInt(entry[1]);
            info.versionName = entry[2];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = entry[0];
            info.applicationInfo.sourceDir = apk.getPath();
            installPackage(info);
        }
        PackageInfo info = getInternalMutablePackageInfo(entry[0]);
        info.firstInstallTime = apk.lastModified();
        info.lastUpdateTime = apk.lastModified();
    }

    private static PackageInfo framework() {
        PackageInfo info = new PackageInfo();
        info.packageName = "android";
        info.versionCode = Build.VERSION.SDK_INT;
        info.versionName = Build.VERSION.RELEASE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "android";
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT;
        info.applicationInfo.sourceDir = "/system/framework/framework-res.apk";
        return info;
    }

    private static String[] readStore() {
        try {
            File store = new File(STATE, "packages");
            return store.isFile() ? new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).split("\n")
                    : new String[0];
        } catch (java.io.IOException e) {
            // An unreadable store holds no packages.
            return new String[0];
        }
    }
}
