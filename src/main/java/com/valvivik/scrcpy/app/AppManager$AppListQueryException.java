package com.valvivik.scrcpy.app;

/**
 * 应用列表查询失败时包装底层异常。
 */
public final class AppManager$AppListQueryException extends RuntimeException {

    /**
     * This is unchecked and uses a fixed message. The underlying failure is reachable only through
     * getCause().
     */
    public AppManager$AppListQueryException(Throwable cause) {
        super("应用列表查询失败", cause);
    }
}
