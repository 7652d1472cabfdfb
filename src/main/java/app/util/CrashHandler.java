package app.util;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.util.Logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        long uptimeMillis = System.currentTimeMillis() - Main.processStartMillis;
        Logger.error("[Process] uncaught_exception thread=" + t.getName()
                + " pid=" + android.os.Process.myPid()
                + " uptimeMs=" + uptimeMillis
                + " error=" + e.getMessage(), e);
        // Any uncaught exception on any thread is logged, then ends the whole process with status
        // 1.
        System.exit(1);
    }
}
