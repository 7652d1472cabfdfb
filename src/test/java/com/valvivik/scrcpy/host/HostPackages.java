package com.valvivik.scrcpy.host;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host part of the test machine: on a device the package manager and the `pm` tool share one
 * package database, so a package that the `pm` stand-in holds (its store under $STUB_STATE_DIR)
 * is found by PackageManager.getPackageInfo as well; other packages are Robolectric's.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {

    private static final File STORE = new File(
            System.getenv().getOrDefault("STUB_STATE_DIR", "/tmp/valvivik-stubs"), "pm/packages");

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo installed = fromStandIn(packageName);
        return installed != null ? installed : super.getPackageInfo(packageName, flags);
    }

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, Object flags) throws PackageManager.NameNotFoundException {
        PackageInfo installed = fromStandIn(packageName);
        return installed != null ? installed : super.getPackageInfo(packageName, flags);
    }

    private static PackageInfo fromStandIn(String packageName) {
        try {
            if (!STORE.isFile()) {
                return null;
            }
            for (String line : new String(Files.readAllBytes(STORE.toPath()), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split("\t");
                if (parts.length == 4 && parts[0].equals(packageName)) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = packageName;
                    info.versionCode = Integer.parseInt(parts[1]);
                    info.versionName = parts[2];
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = packageName;
                    info.applicationInfo.sourceDir = parts[3];
                    info.applicationInfo.enabled = true;
                    return info;
                }
            }
        } catch (Exception ignored) {
            // An unreadable store holds no packages.
        }
        return null;
    }
}
