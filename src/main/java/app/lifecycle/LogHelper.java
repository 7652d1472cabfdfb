package app.lifecycle;

import com.valvivik.scrcpy.util.Logger;

import app.log.LogSink;
import app.log.level.LogLevel;

/**
 * 日志辅助方法。
 */
public abstract class LogHelper {

    /** 根据级别判断日志是否启用 */
    public static boolean isLoggable(LogSink sink, LogLevel lvl) {
        // Only level values 0, 10, 20, 30 and 40 map to a sink check. Any other value throws
        // IllegalArgumentException.
        switch (lvl.value) {
            case 0:
                return sink.isTraceEnabled();
            case 10:
                return sink.isDebugEnabled();
            case 20:
                return sink.isInfoEnabled();
            case 30:
                return sink.isWarnEnabled();
            case 40:
                return sink.isErrorEnabled();
            default:
                throw new IllegalArgumentException("Level [" + lvl + "] not recognized.");
        }
    }

    /** 空操作 */
    public static void noop() {

    }

    /** 追加异常信息并输出 warn 日志 */
    public static void warn(Exception ex, StringBuilder sb) {
        // The caller's builder is modified in place. A null exception message is appended as the
        // text "null".
        sb.append(ex.getMessage());
        Logger.warn(sb.toString());
    }

    /** 追加异常信息并输出 error 日志 */
    public static void error(Exception ex, StringBuilder sb) {
        sb.append(ex.getMessage());
        Logger.error(sb.toString());
    }
}
