/*
 * Answers debug-flag queries from the names of .flag files, reloading the directory at most once
 * per second and sharing the loaded set among callers under a lock. Loading also deletes stale
 * flag files, so a flag turns itself off once its file ages out.
 */
package com.valvivik.scrcpy.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 运行时调试开关。
 * <p>
 * flag 文件位于设备 valvivik 目录下的 {@code debug} 子目录，文件名为 {@code <name>.flag}，
 * 超过 6 小时的 flag 会被删除。
 */
public final class RuntimeDebugFlags {

    public static final String ALL = "all";
    public static final String DEBUG = "debug";
    public static final String WS = "ws";
    public static final String ADB = "adb";
    public static final String BRIDGE = "bridge";
    public static final String RESOURCE = "resource";
    public static final String INPUT = "input";
    public static final String IME = "ime";
    public static final String WEBVIEW = "webview";

    /**
     * Queries within one second of the last load reuse the cached set, so creating or deleting a
     * flag file takes up to a second to show.
     */
    private static final long CACHE_TTL_MS = 1_000L;
    private static final long FLAG_TTL_MS = 6 * 60 * 60 * 1000L;

    private static final Object LOCK = new Object();
    /**
     * Replaced as a whole on reload rather than modified, so a set returned earlier keeps its
     * contents.
     */
    private static Set<String> cachedFlags = new HashSet<>();
    /**
     * Starts at zero, so the first query always loads from disk.
     */
    private static long lastLoadMs;

    private RuntimeDebugFlags() {
    }

    private static Set<String> getFlags() {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (now - lastLoadMs < CACHE_TTL_MS) {
                return cachedFlags;
            }
            cachedFlags = loadFlags();
            lastLoadMs = now;
            return cachedFlags;
        }
    }

    public static boolean isDebugEnabled() {
        Set<String> flags = getFlags();
        return flags.contains(ALL) || flags.contains(DEBUG);
    }

    /**
     * all and debug act as master switches enabling every named flag; isDebugEnabled checks only
     * those two.
     */
    public static boolean isEnabled(String name) {
        Set<String> flags = getFlags();
        return flags.contains(ALL) || flags.contains(DEBUG) || flags.contains(name);
    }

    /**
     * A missing or unlistable directory gives an empty set. Only regular files ending in .flag
     * count, so ws.flag yields ws; a file modified longer ago than the TTL is deleted and ignored
     * even when deletion fails.
     */
    private static Set<String> loadFlags() {
        Set<String> flags = new HashSet<>();
        File dir = new File(RuntimePaths.get().getDeviceValvivikDir(), "debug");
        File[] files = dir.listFiles();
        if (files == null) {
            return flags;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(".flag")) {
                continue;
            }
            if (System.currentTimeMillis() - file.lastModified() > FLAG_TTL_MS) {
                if (!file.delete()) {
                    Logger.warn("RuntimeDebugFlags 删除过期 flag 失败: " + file.getAbsolutePath());
                }
                continue;
            }
            flags.add(name.substring(0, name.length() - ".flag".length()));
        }
        return flags;
    }

    /**
     * Text form of the current set for logging, read through the same cache.
     */
    public static String snapshot() {
        return getFlags().toString();
    }
}
