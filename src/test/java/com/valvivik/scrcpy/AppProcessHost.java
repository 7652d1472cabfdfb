package com.valvivik.scrcpy;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The host's app_process on this machine: stubs/app_process starts this class with the class to
 * run and its arguments, and it runs that class's main under Robolectric the way ServerLauncher
 * runs Main. The main looper runs on a thread of its own, the clock runs and android.os.Process.myPid()
 * is this process's pid, as a device process has them. Left out of the test run (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppProcessHost {

    public static void main(String[] args) {
        System.setProperty("appprocess.args", String.join("\u0000", args));
        Result result = JUnitCore.runClasses(AppProcessHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] all = System.getProperty("appprocess.args").split("\u0000", -1);
        String[] args = java.util.Arrays.copyOfRange(all, 1, all.length);
        com.valvivik.scrcpy.host.DeviceHost.followWallClock();
        Class.forName(all[0]).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
