package com.valvivik.scrcpy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemBinderWatchdogTest {

    private static final class Sink implements SystemBinderWatchdog.EventSink {
        public void debug(String message) { }
        public void info(String message) { }
        public void warn(String message, Throwable throwable) { }
        public void error(String message, Throwable throwable) { }
    }

    @Test
    public void onlyAConfirmedBinderDeathRequestsARestart() {
        RuntimeException[] failure = {new IllegalStateException("binder call failed")};
        List<String> restarts = new ArrayList<>();
        SystemBinderWatchdog watchdog = new SystemBinderWatchdog(Executors.newSingleThreadScheduledExecutor(),
                () -> { throw failure[0]; }, (stage, cause) -> restarts.add(stage), new Sink());
        watchdog.start();

        watchdog.runPeriodicProbeSafely();
        assertFalse("a failure that is no binder death is only logged", watchdog.isConfirmationPending());

        failure[0] = new RuntimeException(new android.os.DeadObjectException());
        watchdog.runPeriodicProbeSafely();
        assertTrue(watchdog.isConfirmationPending());
        watchdog.runConfirmationSafely(failure[0]);
        assertEquals(List.of("periodic_probe_dead_system"), restarts);
        assertFalse(watchdog.isConfirmationPending());
        watchdog.stop();
    }

    @Test
    public void deadSystemIsRecognisedByClassOrMessageInTheCauseChain() {
        assertTrue(SystemBinderDeathClassifier.isSystemBinderDead(
                new RuntimeException("wrapped", new IllegalStateException("android.os.DeadSystemException"))));
        assertFalse(SystemBinderDeathClassifier.isSystemBinderDead(new RuntimeException("dead object")));
    }

    @Test
    public void theBootedServersPackageManagerProbePasses() throws Exception {
        com.valvivik.scrcpy.ServerHarness.boot();
        java.lang.reflect.Field probe = SystemBinderWatchdog.class.getDeclaredField("probe");
        probe.setAccessible(true);
        // The framework package the probe asks for is on every device.
        ((SystemBinderWatchdog.Probe) probe.get(com.valvivik.scrcpy.Main.binderWatchdog)).run();
    }
}
