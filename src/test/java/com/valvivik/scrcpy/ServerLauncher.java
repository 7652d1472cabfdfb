package com.valvivik.scrcpy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part on this machine: Robolectric stands in for Android, and Main.main runs on a
 * thread of its own until Ctrl-C. Picked with -Dtest=ServerLauncher; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLauncher {

    @Test
    public void run() throws Exception {
        com.valvivik.scrcpy.host.DeviceHost.setUp();
        Thread main = new Thread(() -> Main.main(new String[]{"--debug"}), "main");
        main.start();
        main.join();
    }
}
