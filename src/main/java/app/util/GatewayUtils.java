/*
 * Static helpers that build strings, log an exception's message after a caller-built prefix, reply
 * with errors, create named threads and map numeric barrier and session-state codes to names. The
 * log and reply helpers append to the StringBuilder they receive, so any builder passed in is
 * changed by the call.
 */
package app.util;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

import app.dispatch.MessageContext;
import app.dispatch.TextWriter;

/**
 * 日志输出、字符串拼接与状态名转换等静态工具方法。
 */
public abstract class GatewayUtils {

    public static void init() {}

    public static String concat(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String appendAndGet(StringBuilder sb, String prefix, String value) {
        sb.append(prefix);
        sb.append(value);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /**
     * Each log helper appends only e.getMessage() and not the stack trace. A null message is
     * appended as the text "null".
     */
    public static void logError(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        Logger.error(sb.toString());
    }

    public static void logWarnException(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        Logger.warn(sb.toString());
    }

    public static void logDebug(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        Logger.debug(sb.toString());
    }

    public static void logWarn(Throwable e, StringBuilder sb) {
        sb.append(e.getMessage());
        Logger.warn(sb.toString());
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static void logWarn(StringBuilder sb, String suffix) {
        sb.append(suffix);
        Logger.warn(sb.toString());
    }

    /**
     * The action and the prefixed message go back to the requester through ctx.replyError instead
     * of the log.
     */
    public static void reportError(Exception e, StringBuilder sb,
                            MessageContext ctx, String action) {
        sb.append(e.getMessage());
        String message = sb.toString();
        ctx.replyError(action, message);
    }

    /**
     * The thread is created but not started, so the caller must call start.
     */
    public static Thread newDaemonThread(Runnable task, String name, boolean daemon) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(daemon);
        return thread;
    }

    /**
     * Returns the value already mapped to the key, or null when the given value was stored.
     */
    public static Object putIfAbsentValue(ConcurrentHashMap map, Object key, TextWriter value) {
        return map.putIfAbsent(key, value);
    }

    // 1 = PROCEED
    // 2 = COMPLETE_OWN_TAP_THEN_PROCEED
    // 3 = REJECT_ACTIVE_TOUCH
    // 4 = REJECT_FOREIGN_BARRIER
    public static String barrierName(int barrier) {
        // Codes outside 1 to 4 return the string "null", not a null reference.
        if (barrier == 1) return "PROCEED";
        if (barrier == 2) return "COMPLETE_OWN_TAP_THEN_PROCEED";
        if (barrier == 3) return "REJECT_ACTIVE_TOUCH";
        if (barrier == 4) return "REJECT_FOREIGN_BARRIER";
        return "null";
    }

    public static String stateName(int state) {
        if (state == 1) return "idle";
        if (state == 2) return "starting";
        if (state == 3) return "waitingClient";
        if (state == 4) return "running";
        if (state == 5) return "stopping";
        throw null;
    }
}
