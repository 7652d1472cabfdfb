/*
 * Holds one process-wide set of on-device paths, chosen by init and read through get. init takes
 * each of the runtime root, path mode and config file from its argument first, then from a
 * properties file. If the root or mode is still missing, it uses the first candidate directory
 * that a probe can create, write and read back. The probe tries a shell script first and an
 * in-process Java write second. Most getters build their path from the resolved runtime root or
 * its valvivik subdirectory, a few return fixed /data/local/tmp locations, and one reads a
 * property from the config file on each call.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class RuntimePaths {
    /**
     * Pairs a path-mode label with the runtime root it stands for; init copies one or both fields
     * from the chosen probe candidate.
     */
    public static final class Candidate {
        final String pathMode;
        final String runtimeRoot;

        public Candidate(String pathMode, String runtimeRoot) {
            this.pathMode = pathMode;
            this.runtimeRoot = runtimeRoot;
        }
    }

    private static final String DEFAULT_PATH_MODE = "data-local-tmp";
    private static final String DEFAULT_RUNTIME_ROOT = "/data/local/tmp";
    private static final String DEFAULT_CONFIG_FILE = "/data/local/tmp/valvivik.properties";
    /**
     * Probed in this order; the first entry is also returned when none passes, so it doubles as
     * the fallback.
     */
    private static final Candidate[] PROBE_CANDIDATES = new Candidate[]{
            new Candidate("data-local-tmp", "/data/local/tmp"),
            new Candidate("sdcard-download", "/sdcard/Download/valvivik/runtime"),
            new Candidate("sdcard-root", "/sdcard/valvivik/runtime")
    };

    /**
     * Starts with default values so get() returns usable paths even if init never runs; init
     * replaces it, and both methods are synchronized so a later reader sees the replaced instance.
     */
    private static RuntimePaths instance = new RuntimePaths(DEFAULT_PATH_MODE, DEFAULT_RUNTIME_ROOT,
            DEFAULT_CONFIG_FILE);

    private final String pathMode;
    private final String runtimeRoot;
    private final String configFile;
    private final String deviceValvivikDir;

    /**
     * Blank or null arguments fall back to defaults, so every field ends up non-null and trimmed.
     */
    private RuntimePaths(String pathMode, String runtimeRoot, String configFile) {
        this.pathMode = nonEmpty(pathMode, DEFAULT_PATH_MODE);
        this.runtimeRoot = nonEmpty(runtimeRoot, DEFAULT_RUNTIME_ROOT);
        // With no config file given, it sits in the runtime root. For example, root
        // "/sdcard/valvivik/runtime" gives "/sdcard/valvivik/runtime/valvivik.properties" and a device
        // dir of "/sdcard/valvivik/runtime/valvivik".
        this.configFile = nonEmpty(configFile, GatewayUtils.concatStrings(this.runtimeRoot, "/valvivik.properties"));
        this.deviceValvivikDir = GatewayUtils.concatStrings(this.runtimeRoot, "/valvivik");
    }

    /**
     * Reads the named file, or DEFAULT_CONFIG_FILE when the name is blank. A missing file yields
     * empty properties; a read error is logged and the properties come back holding whatever
     * loaded before the failure, so no exception leaves this method.
     */
    private static Properties loadProperties(String configFile) {
        Properties props = new Properties();
        String path = trimToNull(configFile);
        if (path == null) {
            path = DEFAULT_CONFIG_FILE;
        }
        File file = new File(path);
        if (!file.exists()) {
            return props;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            props.load(fis);
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, GatewayUtils.newBuilder("Runtime config read failed: ", path, ", error="));
        }
        return props;
    }

    /**
     * Runs the check through sh -c and counts only exit status 0 as writable: 2 means the
     * directory could not be made, 3 the probe file could not be written, 4 the read-back did not
     * match. $$ puts the shell's pid in the probe name, so concurrent probes use different files.
     * Any exception, including an interrupted wait, yields false.
     */
    private static boolean probeRuntimeRootWritableByShell(String runtimeRoot) {
        String valvivikDir = GatewayUtils.concatStrings(runtimeRoot, "/valvivik");
        // Only valvivikDir is spliced into the script text, so only it goes through shellQuote;
        // the probe path is built from $DIR inside the script.
        String script = "DIR=" + shellQuote(valvivikDir) + "\n"
                + "PROBE=\"$DIR/.valvivik_probe_shell.$$\"\n"
                + "mkdir -p \"$DIR\" 2>/dev/null || exit 2\n"
                + "printf '%s\\n' valvivik-probe > \"$PROBE\" 2>/dev/null || exit 3\n"
                + "READ=$(cat \"$PROBE\" 2>/dev/null)\n"
                + "rm -f \"$PROBE\" 2>/dev/null || true\n"
                + "[ \"$READ\" = valvivik-probe ] || exit 4\n";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", script});
            return process.waitFor() == 0;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // destroy also closes the process's three pipes.
            if (process != null) process.destroy();
        }
    }

    public static synchronized RuntimePaths get() {
        return instance;
    }

    /**
     * Precedence for each value is argument, then properties file, then probe (root and mode
     * only). The properties file is read from configFileArg or DEFAULT_CONFIG_FILE; a configFile
     * property found there becomes the new instance's config file but is not loaded here.
     */
    public static synchronized void init(String runtimeRootArg, String pathModeArg, String configFileArg) {
        String runtimeRoot = trimToNull(runtimeRootArg);
        String pathMode = trimToNull(pathModeArg);
        String configFile = trimToNull(configFileArg);

        Properties props = loadProperties(configFile);
        if (runtimeRoot == null) {
            runtimeRoot = trimToNull(props.getProperty("runtimeRoot"));
        }
        if (pathMode == null) {
            pathMode = trimToNull(props.getProperty("pathMode"));
        }
        if (configFile == null) {
            configFile = trimToNull(props.getProperty("configFile"));
        }

        // The probe runs when either value is missing and fills only the missing one. Example:
        // root given as /sdcard/x, mode missing, and /data/local/tmp passes the probe, so the
        // result is root /sdcard/x with mode data-local-tmp.
        if (runtimeRoot == null || pathMode == null) {
            Candidate c = probeRuntimePath();
            if (runtimeRoot == null) {
                runtimeRoot = c.runtimeRoot;
            }
            if (pathMode == null) {
                pathMode = c.pathMode;
            }
        }

        instance = new RuntimePaths(pathMode, runtimeRoot, configFile);
        // Called only after instance is replaced, so during the reset get() already returns the
        // new paths.
        ConfigStorage.resetForRuntimePath();
        Logger.info("RuntimePaths resolved: pathMode=" + instance.pathMode
                + ", runtimeRoot=" + instance.runtimeRoot
                + ", configFile=" + instance.configFile);
    }

    private static String nonEmpty(String value, String fallback) {
        String v = trimToNull(value);
        return v != null ? v : fallback;
    }

    /**
     * Null, empty and whitespace-only input all count as absent and give null; anything else comes
     * back trimmed.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        return v;
    }

    /**
     * Returns the first candidate whose root passes isRuntimeRootWritable; if none does, the first
     * candidate is returned even though it failed.
     */
    private static Candidate probeRuntimePath() {
        for (Candidate c : PROBE_CANDIDATES) {
            if (isRuntimeRootWritable(c.runtimeRoot)) {
                return c;
            }
        }
        Logger.warn("Runtime path probe failed, fallback to default /data/local/tmp");
        return PROBE_CANDIDATES[0];
    }

    /**
     * The Java check runs only when the shell check fails, writing .valvivik_probe_java from this
     * process into the same valvivik subdirectory. A directory it creates stays in place; only the
     * probe file is removed, in finally, on success and failure alike.
     */
    private static boolean isRuntimeRootWritable(String runtimeRoot) {
        if (probeRuntimeRootWritableByShell(runtimeRoot)) {
            return true;
        }
        File valvivikDir = new File(runtimeRoot, "valvivik");
        File probe = new File(valvivikDir, ".valvivik_probe_java");
        try {
            if (!valvivikDir.exists() && !valvivikDir.mkdirs()) {
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(probe)) {
                fos.write("valvivik-probe".getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            // Sized to the file and capped at 1024 bytes: the 14-byte marker gives a 14-byte
            // buffer, and an empty file gives a zero-length buffer whose read returns 0 and fails
            // the comparison.
            byte[] buf = new byte[(int) Math.min(probe.length(), 1024L)];
            int n;
            try (FileInputStream fis = new FileInputStream(probe)) {
                n = fis.read(buf);
            }
            // One read call may return fewer bytes than the buffer holds; a short read fails the
            // equality check instead of being retried.
            String read = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
            return "valvivik-probe".equals(read);
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (probe.exists()) {
                probe.delete();
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close-quote, a
     * double-quoted quote, reopen; for example a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    public String getPathMode() {
        return pathMode;
    }

    public String getRuntimeRoot() {
        return runtimeRoot;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getDeviceValvivikDir() {
        return deviceValvivikDir;
    }

    /**
     * This jar, the remote runtime root and the access state file sit directly under runtimeRoot.
     * The other per-run files sit under deviceValvivikDir.
     */
    public String getScrcpyServerJar() {
        return GatewayUtils.appendAndGet(new StringBuilder(), runtimeRoot, "/valvivik-scrcpy-server.jar");
    }

    public String getRemoteRuntimeRoot() {
        return GatewayUtils.appendAndGet(new StringBuilder(), runtimeRoot, "/valvivik-runtime");
    }

    public String getRemoteRuntimeManifestPath() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/remote-runtime.json");
    }

    public String getGatewaySoDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/lib");
    }

    /**
     * Appended with plain concatenation onto getGatewaySoDir, so the file always sits inside that
     * directory.
     */
    public String getGatewaySoPath() {
        return getGatewaySoDir() + "/libmarmot_gateway.so";
    }

    public String getGatewayConfigDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/gateway");
    }

    public String getGatewayWorkerLogFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/gateway-worker.log");
    }

    public String getGatewayWorkerPidFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/gateway-worker.pid");
    }

    public String getGatewayWorkerTokenFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/gateway-worker.token");
    }

    public String getGatewayWorkerStateFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/gateway-worker-state.json");
    }

    public String getGatewayAccessStateFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), runtimeRoot, "/valvivik-remote-recovery/access-state.json");
    }

    /**
     * Reads the config file anew on every call, so edits take effect without init. configFile is
     * never blank here, so the DEFAULT_CONFIG_FILE fallback in loadProperties does not apply.
     * Returns null when the file, key or value is missing or blank.
     */
    public String getOfficialScrcpyServerJar() {
        return trimToNull(loadProperties(configFile).getProperty("officialScrcpyServerJar"));
    }

    public String getLogFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/valvivik.log");
    }

    public String getPidFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/valvivik-scrcpy.pid");
    }

    public String getScrcpyVersionFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/valvivik-scrcpy-version.txt");
    }

    public String getCursorVersionFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/cursor-version.txt");
    }

    public String getCursorSetupLockFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/cursor-setup.lock");
    }

    public String getRestartScript() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/restart-valvivik-scrcpy.sh");
    }

    public String getStartScript() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/start-valvivik-scrcpy.sh");
    }

    public String getOriginalImeFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/original_ime.txt");
    }

    public String getIconsCacheDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/icons");
    }

    public String getHttpWebviewDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/webview");
    }

    public String getHttpApkDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/apk");
    }

    /**
     * This getter and the uninstall getters below return fixed /data/local/tmp paths that ignore
     * the resolved runtime root.
     */
    public String getCursorStagingApk() {
        return "/data/local/tmp/valvivik-cursor.apk";
    }

    public String getServerUninstallStagingDir() {
        return "/data/local/tmp/valvivik-uninstall";
    }

    public String getServerUninstallLockDir() {
        return "/data/local/tmp/valvivik-uninstall.lock";
    }

    public String getServerUninstallPerformanceLogDir() {
        return "/data/local/tmp/valvivik-uninstall-history";
    }

    /**
     * Fixed location; getFallbackServiceSetupLogDir gives the same directory name under the
     * resolved device dir.
     */
    public String getPreferredServiceSetupLogDir() {
        return "/data/local/tmp/valvivik/service-setup-history";
    }

    public String getFallbackServiceSetupLogDir() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/service-setup-history");
    }

    public String getServerUninstallCursorApk() {
        return getServerUninstallStagingDir() + "/cursor.apk";
    }

    public String getServerUninstallCompatApk() {
        return getServerUninstallStagingDir() + "/device-owner-compat.apk";
    }

    public String getDeviceInfoCacheFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/device_info_static.json");
    }

    public String getBinderSelfRestartStateFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/binder-self-restart-state.properties");
    }

    public String getPackageInstallerRecoveryMarkerFile() {
        return GatewayUtils.appendAndGet(new StringBuilder(), deviceValvivikDir, "/package-installer-recovery.properties");
    }
}
