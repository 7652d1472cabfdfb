package com.valvivik.scrcpy.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 服务端日志：按级别过滤后写入标准输出（app_process 启动时标准输出被重定向到日志文件）。
 */
public final class Logger {

    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    private static volatile Level level = Level.INFO;

    private Logger() {
    }

    public static void initLogLevel(Level newLevel) {
        level = newLevel;
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    private static void log(Level messageLevel, String message, Throwable throwable) {
        if (messageLevel.ordinal() < level.ordinal()) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (System.out) {
            System.out.println(time + " " + messageLevel.name().charAt(0) + "/" + message);
            if (throwable != null) {
                throwable.printStackTrace(System.out);
            }
        }
    }
}
