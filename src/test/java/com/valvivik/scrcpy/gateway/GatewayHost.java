package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.runtime.AbiEntry;
import app.runtime.ActiveRuntime;
import app.runtime.RemoteRuntimeManager;
import app.runtime.RuntimeManifest;

/**
 * The gateway tests' set-up: an installed remote runtime whose gateway library and cloudflared are
 * the stubs/ stand-ins, as RemoteRuntimeManager would leave it after an install (app_process and
 * the pid are the host's, see DeviceHost).
 */
public final class GatewayHost {
    public static final String TAG_NAME = "host";

    private GatewayHost() {
    }

    public static void install() throws Exception {
        // An uninstall run earlier in this JVM stops the supervisor for good, as the server then
        // ends on a device; here the same server goes on serving the next test.
        java.lang.reflect.Field uninstalling = GatewayWorkerSupervisor.class.getDeclaredField("uninstalling");
        uninstalling.setAccessible(true);
        uninstalling.setBoolean(GatewayWorkerSupervisor.getInstance(), false);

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
        // The device's files outlive a run: records of an earlier run would answer this one's awaits.
        Files.deleteIfExists(nativeDir().resolve("outbox.jsonl"));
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
