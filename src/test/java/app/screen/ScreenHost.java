package app.screen;

import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

/**
 * Host set-up for the screen jobs: the app_process stand-in at /system/bin/app_process (it runs the
 * screen-server stand-in for the external screen server's class), and the external screen server's
 * jar pushed where the runtime config's officialScrcpyServerJar points.
 */
public final class ScreenHost {

    private ScreenHost() {
    }

    public static synchronized void prepare() throws IOException {
        Path appProcess = Paths.get("/system/bin/app_process");
        Path stub = Paths.get("stubs/app_process").toAbsolutePath();
        if (!Files.exists(appProcess) || Files.mismatch(appProcess, stub) != -1L) {
            Files.createDirectories(appProcess.getParent());
            Files.copy(stub, appProcess, StandardCopyOption.REPLACE_EXISTING);
            appProcess.toFile().setExecutable(true, false);
        }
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
}
