/*
 * Mutable holder for one installed app's package name, display name, system flag and enabled flag;
 * the no-arg constructor leaves every field at its default.
 */
package com.valvivik.scrcpy.protocol;

public class AppInfo {
    public String appName;
    public boolean enabled;
    public String packageName;
    public boolean systemApp;

    public AppInfo(String packageName, String appName, boolean systemApp, boolean enabled) {
        this.packageName = packageName;
        this.appName = appName;
        this.systemApp = systemApp;
        this.enabled = enabled;
    }

    public AppInfo() {
    }
}
