package app.lifecycle;

import com.valvivik.scrcpy.util.Logger;

/**
 * 日志辅助方法。
 */
public abstract class LogHelper {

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
