package com.valvivik.scrcpy.host;

import android.os.SystemClock;

import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part on this machine, done once per JVM for the start (ServerLauncher) and the tests'
 * boot (ServerHarness) alike: the device paths the code names, what a client pushes before it starts
 * Main (the server jar with its native libraries, the external screen server's jar), the app_process
 * stand-in at /system/bin/app_process with the settings a host run needs, /dev/uhid, the mouse's
 * events FIFO, and a clock that runs. StatFs, external storage and the pid come from the host shadows (HostStatFs,
 * HostEnvironment, HostProcess).
 */
public final class DeviceHost {

    private static boolean done;

    private DeviceHost() {
    }

    public static synchronized void setUp() throws IOException {
        if (done) {
            return;
        }
        done = true;
        for (String path : new String[]{"/storage/emulated/0/Download", "/data/local/tmp", "/data/app"}) {
            new File(path).mkdirs();
        }
        Path sdcard = Paths.get("/sdcard");
        if (!Files.exists(sdcard, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(sdcard, Paths.get("/storage/emulated/0"));
        }
        // The client pushes the server jar (classes and native libraries) before it starts Main.
        Path jar = Paths.get("target/valvivik-scrcpy-server.jar");
        if (Files.isRegularFile(jar)) {
            Files.copy(jar, Paths.get("/data/local/tmp/valvivik-scrcpy-server.jar"), StandardCopyOption.REPLACE_EXISTING);
        }
        installAppProcess();
        pushScreenServerJar();
        UhidNode.provide();
        // The host's mouse: a FIFO that the libmarmot_input stand-in reads evdev lines from.
        File mouse = new File(System.getenv().getOrDefault("MARMOT_INPUT_EVENTS", "/data/local/tmp/marmot_input_events"));
        if (!mouse.exists()) {
            try {
                new ProcessBuilder("mkfifo", mouse.getPath()).inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        followWallClock();
    }

    /**
     * stubs/app_process at the device's path, with its .env file: the class path of this host's
     * framework and AppProcessHost as the launcher, so a process it starts (the gateway worker) runs
     * its class under Robolectric as a device process runs under the framework.
     */
    private static void installAppProcess() throws IOException {
        Path appProcess = Paths.get("/system/bin/app_process");
        Files.createDirectories(appProcess.getParent());
        Files.copy(Paths.get("stubs/app_process"), appProcess, StandardCopyOption.REPLACE_EXISTING);
        appProcess.toFile().setExecutable(true, false);
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String env = "APP_PROCESS_CLASSPATH='" + classPath + "'\n"
                + "APP_PROCESS_JAVA_OPTS='-Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED'\n"
                + "APP_PROCESS_LAUNCHER=com.valvivik.scrcpy.AppProcessHost\n";
        Files.write(Paths.get("/system/bin/app_process.env"), env.getBytes(StandardCharsets.UTF_8));
    }

    /** The external screen server's jar where the runtime config's officialScrcpyServerJar points. */
    private static void pushScreenServerJar() throws IOException {
        File config = new File(RuntimePaths.get().getConfigFile());
        Properties props = new Properties();
        if (config.isFile()) {
            try (FileInputStream in = new FileInputStream(config)) {
                props.load(in);
            }
        }
        String jar = props.getProperty("officialScrcpyServerJar");
        if (jar == null || jar.trim().isEmpty()) {
            jar = RuntimePaths.get().getDeviceValvivikDir() + "/screen-server.jar";
            props.setProperty("officialScrcpyServerJar", jar);
            config.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(config)) {
                props.store(out, null);
            }
        }
        File jarFile = new File(jar.trim());
        if (!jarFile.isFile()) {
            jarFile.getParentFile().mkdirs();
            new ZipOutputStream(new FileOutputStream(jarFile)).close();
        }
    }

    /**
     * Robolectric's SystemClock stands still until it is advanced; on a device it runs. From now on
     * it follows the wall clock (also after Robolectric puts it back at the end of a test).
     */
    public static void followWallClock() {
        long start = System.nanoTime() - SystemClock.uptimeMillis() * 1_000_000L;
        Thread clock = new Thread(() -> {
            while (true) {
                long behind = (System.nanoTime() - start) / 1_000_000L - SystemClock.uptimeMillis();
                if (behind > 0) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host-clock");
        clock.setDaemon(true);
        clock.start();
    }
}
