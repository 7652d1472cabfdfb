package app.lifecycle;

import com.valvivik.scrcpy.handler.AppInstallHandler;

/**
 * 持有 AppInstallHandler 的引用。
 */
public final class AppInstallHandlerHolder {
    /**
     * Set only in the constructor; the holder never replaces the handler.
     */
    public final AppInstallHandler handler;

    public AppInstallHandlerHolder(AppInstallHandler appInstallHandler) {
        this.handler = appInstallHandler;
    }
}
