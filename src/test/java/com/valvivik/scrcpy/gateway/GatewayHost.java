package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.runtime.AbiEntry;
import app.runtime.ActiveRuntime;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeManifest;

/**
 * The gateway's host parts on this machine: app_process at the path the supervisor names (the
 * stubs/ stand-in, which starts the worker class under Robolectric through AppProcessHost), and an
 * installed remote runtime whose gateway library and cloudflared are the stubs/ stand-ins, as
 * RemoteRuntimeManager would leave it after an install. android.os.Process.myPid() is this JVM's
 * pid, so the worker's --parent-pid names the server that started it, as on a device.
 */
public final class GatewayHost {
    public static final String TAG_NAME = "host";

    private GatewayHost() {
    }

    public static void install() throws Exception {
        org.robolectric.shadows.ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // An uninstall run earlier in this JVM stops the supervisor for good, as the server then
        // ends on a device; here the same server goes on serving the next test.
        java.lang.reflect.Field uninstalling = GatewayWorkerSupervisor.class.getDeclaredField("uninstalling");
        uninstalling.setAccessible(true);
        uninstalling.setBoolean(GatewayWorkerSupervisor.getInstance(), false);
        Path appProcess = Paths.get("/system/bin/app_process");
        Files.createDirectories(appProcess.getParent());
        Path stub = Paths.get("stubs/app_process").toAbsolutePath();
        if (!Files.exists(appProcess) || Files.mismatch(appProcess, stub) != -1L) {
            Files.copy(stub, appProcess, StandardCopyOption.REPLACE_EXISTING);
            appProcess.toFile().setExecutable(true, false);
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String env = "APP_PROCESS_CLASSPATH='" + classPath + "'\n"
                + "APP_PROCESS_JAVA_OPTS='-Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED'\n"
                + "APP_PROCESS_LAUNCHER=com.valvivik.scrcpy.AppProcessHost\n";
        Files.write(Paths.get("/system/bin/app_process.env"), env.getBytes(StandardCharsets.UTF_8));

        RuntimeManifest manifest = RuntimeManifest.loadBundled();
        String abi = RemoteRuntimeManager.selectAbi(manifest);
        ActiveRuntime active = new ActiveRuntime();
        active.abi = abi;
        active.tag = ((AbiEntry) manifest.abis.get(abi)).tag;
        active.source = "host";
        active.gatewaySoPath = new File("target/stubs/libmarmot_gateway.so").getAbsolutePath();
        active.cloudflaredPath = new File("stubs/cloudflared").getAbsolutePath();
        // The bundled manifest's tag, under a generation of its own: an install from the registry
        // stand-in is a new generation, whose worker replaces this one.
        active.generation = RemoteRuntimeManager.sanitizeFileName(TAG_NAME + "-" + abi);
        active.write(new File(RemoteRuntimeManager.activePath));
    }

    /**
     * Takes the installed runtime away again, so that no other server started on this machine
     * launches a worker from it.
     */
    public static void uninstall() throws Exception {
        Files.deleteIfExists(Paths.get(RemoteRuntimeManager.activePath));
    }

    /** The native stand-in's inbox and outbox, beside the worker's gateway config file. */
    public static Path nativeDir() {
        return Paths.get(RuntimePaths.get().getGatewayConfigDir(), "stub-native");
    }
}
