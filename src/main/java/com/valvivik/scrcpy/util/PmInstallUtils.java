/*
 * Installs APKs through the pm command line, first loosening file and directory permissions under
 * /data/local/tmp so the installer can read them. installApk and installMultiple each prepare the
 * files and build a pm argument list whose flags depend on the level from getApiLevel. They run it
 * through execInstallCommand, which reads merged output on a daemon thread and bounds the wait at
 * 55 seconds. If the output reports INSTALL_FAILED_INVALID_URI, the same command is rebuilt as one
 * quoted string and rerun through sh -c. Success is judged from output text, not the exit code,
 * and installCursorApkWithVerificationRepair wraps installApk with an ApkInstallVerificationRepair
 * that may reinstall.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import android.os.Build;

import com.valvivik.scrcpy.device.DeviceInfoCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class PmInstallUtils {

    private static final String TAG = "PmInstallUtils";
    /**
     * Upper bound on each pm invocation in execInstallCommand; past it the process is destroyed
     * and an IOException reports the timeout.
     */
    private static final long INSTALL_TIMEOUT_SECONDS = 55L;
    /**
     * Its threads only block in process.waitFor, so the caller can wait with a timeout through
     * Future.get; the pool is shared by every install call.
     */
    private static final ExecutorService WAIT_EXECUTOR = Executors.newCachedThreadPool();

    private PmInstallUtils() {
    }

    /**
     * Outcome of one pm run: success is true only when the output holds a success marker, and
     * output is the trimmed combined stdout/stderr, or the exception message or cancellation text
     * on failure.
     */
    public static final class InstallResult {
        public final boolean success;
        public final String output;

        public InstallResult(boolean success, String output) {
            this.success = success;
            this.output = output;
        }

    }
    /**
     * Pairs the install outcome reported to the caller with the verification-repair result; when
     * repair ran, install reflects the repair's overall success rather than the first attempt.
     */
    public static final class CursorInstallResult {
        public final InstallResult install;
        public final ApkInstallVerificationRepair.Result verificationRepair;

        public CursorInstallResult(
                InstallResult install,
                ApkInstallVerificationRepair.Result verificationRepair
        ) {
            this.install = install;
            this.verificationRepair = verificationRepair;
        }
    }

    /**
     * Prefers the apiLevel cached in the device's static info so every command builder agrees with
     * it; any exception or a missing key falls back to Build.VERSION.SDK_INT of the running
     * process.
     */
    public static int getApiLevel() {
        try {
            DeviceInfoCollector collector = DeviceInfoCollector.getInstance();
            JSONObject staticInfo = collector.collect("static", false);
            if (staticInfo.has("apiLevel")) {
                return staticInfo.getInt("apiLevel");
            }
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG + " 从缓存获取 API 级别失败: "));
        }
        return Build.VERSION.SDK_INT;
    }

    /**
     * Throws if the APK is missing; otherwise prepares its /data/local/tmp parents and makes the
     * file world-readable and owner-writable, through both the File API and chmod 644, logging but
     * not failing when either step reports failure.
     */
    public static void prepareApkForInstall(String apkPath) throws IOException, InterruptedException {
        File apk = new File(apkPath);
        if (!apk.exists()) {
            throw new IOException(GatewayUtils.concat("APK 文件不存在: ", apkPath));
        }

        prepareParentDirectories(apk);
        if (!apk.setReadable(true, false)) {
            Logger.warn(TAG + " Java setReadable 失败: " + apkPath);
        }
        if (!apk.setWritable(true, true)) {
            Logger.warn(TAG + " Java setWritable 失败: " + apkPath);
        }
        // chmod 644 sets the exact mode rw-r--r--, which the two File calls alone don't guarantee
        // since they only add permission bits.
        int chmodExitCode = Command.exec("chmod", "644", apkPath);
        if (chmodExitCode != 0) {
            Logger.warn(TAG + " chmod 644 返回非零: " + chmodExitCode + ", path=" + apkPath);
        }
    }

    /**
     * Walks upward from the APK's directory, preparing each ancestor while its path starts with
     * /data/local/tmp/; for /data/local/tmp/a/b/x.apk it prepares /data/local/tmp/a/b, then
     * /data/local/tmp/a, then stops because /data/local/tmp lacks the trailing slash, and for an
     * APK outside that tree it prepares nothing.
     */
    private static void prepareParentDirectories(File apk) throws IOException, InterruptedException {
        File current = apk.getParentFile();
        while (current != null) {
            String currentPath = current.getAbsolutePath();
            if (!currentPath.startsWith("/data/local/tmp/")) {
                break;
            }
            prepareDirectoryForInstall(current);
            if ("/data/local/tmp".equals(currentPath)) {
                break;
            }
            current = current.getParentFile();
        }
    }

    /**
     * A missing directory is an error; otherwise each directory gets rwxr-xr-x so the installer
     * can traverse down to the APK, and failed permission calls are only logged.
     */
    private static void prepareDirectoryForInstall(File directory) throws IOException, InterruptedException {
        String directoryPath = directory.getAbsolutePath();
        if (!directory.exists()) {
            throw new IOException(GatewayUtils.concat("安装目录不存在: ", directoryPath));
        }
        if (!directory.setReadable(true, false)) {
            Logger.warn(TAG + " 目录 setReadable 失败: " + directoryPath);
        }
        if (!directory.setExecutable(true, false)) {
            Logger.warn(TAG + " 目录 setExecutable 失败: " + directoryPath);
        }
        if (!directory.setWritable(true, true)) {
            Logger.warn(TAG + " 目录 setWritable 失败: " + directoryPath);
        }
        int chmodExitCode = Command.exec("chmod", "755", directoryPath);
        if (chmodExitCode != 0) {
            Logger.warn(TAG + " chmod 755 返回非零: " + chmodExitCode + ", path=" + directoryPath);
        }
    }

    /**
     * Builds the argv for one APK: -r replaces an existing package and -t allows test packages,
     * both always; -g grants runtime permissions only on API 23 to 35; -d, allowing a version
     * downgrade, is added when replace is true. API 30 with replace gives pm install -r -t -g -d
     * path.
     */
    public static String[] buildInstallArgs(String apkPath, boolean replace) {
        int apiLevel = getApiLevel();
        List<String> args = new ArrayList<>();
        args.add("pm");
        args.add("install");
        args.add("-r");
        args.add("-t");
        if (apiLevel >= 23 && apiLevel < 36) {
            args.add("-g");
        }
        if (replace) {
            args.add("-d");
        }
        args.add(apkPath);
        return args.toArray(new String[0]);
    }

    /**
     * Joins the same argv into one shell string with every token quoted, for the sh -c fallback in
     * installApk.
     */
    public static String buildInstallCommand(String apkPath, boolean replace) {
        String[] args = buildInstallArgs(apkPath, replace);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(shellQuote(args[i]));
        }
        return builder.toString();
    }

    /**
     * Same flag rules as buildInstallArgs, with every path appended in list order after the flags;
     * an empty list yields only the command and flags.
     */
    public static String[] buildInstallMultipleArgs(List<String> apkPaths, boolean replace) {
        int apiLevel = getApiLevel();
        List<String> args = new ArrayList<>();
        args.add("pm");
        args.add("install-multiple");
        args.add("-r");
        args.add("-t");
        if (apiLevel >= 23 && apiLevel < 36) {
            args.add("-g");
        }
        if (replace) {
            args.add("-d");
        }
        for (String apkPath : apkPaths) {
            args.add(apkPath);
        }
        return args.toArray(new String[0]);
    }

    public static String buildInstallMultipleCommand(List<String> apkPaths, boolean replace) {
        String[] args = buildInstallMultipleArgs(apkPaths, replace);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(shellQuote(args[i]));
        }
        return builder.toString();
    }

    /**
     * Null output counts as no INVALID_URI, so the shell retry is skipped.
     */
    private static boolean containsInvalidUri(String output) {
        return output != null && output.contains("INSTALL_FAILED_INVALID_URI");
    }

    /**
     * Never throws: preparation or execution errors become a failed result carrying the exception
     * message, and an interrupt restores the thread's interrupt flag and returns a cancellation
     * result.
     */
    public static InstallResult installApk(String apkPath, boolean replace) {
        try {
            prepareApkForInstall(apkPath);
            String[] args = buildInstallArgs(apkPath, replace);
            String output = execInstallCommand(args, "pm install");
            // Retries once via sh -c with 2>&1 appended when pm rejects the direct call with
            // INVALID_URI; the retry's output replaces the first.
            if (containsInvalidUri(output)) {
                Logger.warn(TAG + " 直接执行 pm install 命中 INVALID_URI，回退到 sh -c 重试");
                String shellCommand = buildInstallCommand(apkPath, replace) + " 2>&1";
                output = execInstallCommand(new String[]{"sh", "-c", shellCommand}, "pm install(shell)");
            }
            // Success is read from the text, in English or Chinese, because execInstallCommand
            // only logs a non-zero exit code; null output is a failure.
            boolean success = output != null && (output.contains("Success") || output.contains("成功"));
            return new InstallResult(success, output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.info(TAG + " 安装任务已取消");
            return new InstallResult(false, "安装任务已取消");
        } catch (Exception e) {
            Logger.error(TAG + " 安装异常: " + e.getMessage());
            return new InstallResult(false, e.getMessage());
        }
    }

    /**
     * Runs installApk, then hands its output and the expected version name to a fresh
     * ApkInstallVerificationRepair, together with a callback that repeats the same install when
     * the repair asks for it.
     */
    public static CursorInstallResult installCursorApkWithVerificationRepair(
            String apkPath,
            boolean replace,
            String expectedVersionName,
            ApkInstallVerificationRepair.EventSink sink
    ) {
        InstallResult installResult = installApk(apkPath, replace);
        ApkInstallVerificationRepair.Result repairResult = newVerificationRepair()
                .repairIfNeeded(
                        installResult.output,
                        expectedVersionName,
                        () -> {
                            InstallResult retryResult = installApk(apkPath, replace);
                            return new ApkInstallVerificationRepair.InstallAttempt(
                                    retryResult.success,
                                    retryResult.output
                            );
                        },
                        sink
                );
        // When repair was not triggered, the first attempt's result is returned unchanged.
        if (!repairResult.triggered) {
            return new CursorInstallResult(installResult, repairResult);
        }
        // After repair, success comes from the repair result, and its final output is used unless
        // empty, in which case the first attempt's output is kept.
        InstallResult finalInstallResult = new InstallResult(
                repairResult.overallSuccess(),
                repairResult.finalOutput.isEmpty() ? installResult.output : repairResult.finalOutput
        );
        return new CursorInstallResult(finalInstallResult, repairResult);
    }

    public static InstallResult installMultiple(List<String> apkPaths, boolean replace) {
        try {
            // Every APK is prepared before pm runs, so one missing file fails the whole batch with
            // no install attempted.
            for (String apkPath : apkPaths) {
                prepareApkForInstall(apkPath);
            }
            String[] args = buildInstallMultipleArgs(apkPaths, replace);
            String output = execInstallCommand(args, "pm install-multiple");
            if (containsInvalidUri(output)) {
                Logger.warn(TAG + " install-multiple 命中 INVALID_URI，回退 sh -c 重试");
                String shellCommand = buildInstallMultipleCommand(apkPaths, replace) + " 2>&1";
                output = execInstallCommand(new String[]{"sh", "-c", shellCommand}, "pm install-multiple(shell)");
            }
            boolean success = output != null && (output.contains("Success") || output.contains("成功"));
            return new InstallResult(success, output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.info(TAG + " 多包安装任务已取消");
            return new InstallResult(false, "安装任务已取消");
        } catch (Exception e) {
            Logger.error(TAG + " 多包安装异常: " + e.getMessage());
            return new InstallResult(false, e.getMessage());
        }
    }

    /**
     * Merges stderr into stdout and drains it on a daemon reader thread so a full pipe can't stall
     * pm, while the exit wait runs on WAIT_EXECUTOR so it can time out. On timeout or interrupt
     * the process is destroyed and the reader gets up to one second before the exception
     * propagates. Returns the trimmed output even for a non-zero exit.
     */
    private static String execInstallCommand(String[] args, String logPrefix)
            throws IOException, InterruptedException, ExecutionException {
        Logger.debug(GatewayUtils.newBuilder("执行安装命令: ", logPrefix, " ").append(Arrays.toString(args)).toString());
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        StringBuilder outputBuilder = new StringBuilder();
        Thread readerThread = new Thread(() -> readProcessOutput(process, outputBuilder), "pm-install-output");
        readerThread.setDaemon(true);
        readerThread.start();

        Future<Integer> waitFuture = WAIT_EXECUTOR.submit(() -> {
            process.waitFor();
            return process.exitValue();
        });

        int exitCode;
        try {
            exitCode = waitFuture.get(INSTALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            waitFuture.cancel(true);
            process.destroy();
            readerThread.join(1000);
            throw new IOException(GatewayUtils.concatStrings(logPrefix, " 超时"));
        } catch (InterruptedException ie) {
            waitFuture.cancel(true);
            process.destroy();
            readerThread.join(1000);
            Thread.currentThread().interrupt();
            throw ie;
        }

        // Bounded join so output read after exit is captured; if the reader is still busy after
        // one second, whatever was read so far is returned.
        readerThread.join(1000);
        if (exitCode != 0) {
            Logger.warn("命令返回非零: " + exitCode);
        }
        String output = outputBuilder.toString().trim();
        Logger.info(TAG + ": " + logPrefix + " 输出: " + output);
        return output;
    }

    /**
     * Joins lines with newlines and no leading newline; a read error is logged and leaves the
     * partial text in sink.
     */
    private static void readProcessOutput(Process process, StringBuilder sink) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sink.length() > 0) {
                    sink.append('\n');
                }
                sink.append(line);
            }
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG + " 读取安装输出失败: "));
        }
    }

    /**
     * Builds a new repair helper per call from the package-installer recovery marker path in
     * RuntimePaths and two RuntimeServiceAdapter instances.
     */
    private static ApkInstallVerificationRepair newVerificationRepair() {
        File dataDir = new File(RuntimePaths.get().getPackageInstallerRecoveryMarkerFile());
        return new ApkInstallVerificationRepair(
                dataDir,
                new RuntimeServiceAdapter(6),
                new RuntimeServiceAdapter(7)
        );
    }

    /**
     * Uses the same helper setup as the install path, so recovery reads the same marker path.
     */
    public static ApkInstallVerificationRepair.RecoveryResult recoverPendingPackageInstaller(
            ApkInstallVerificationRepair.EventSink sink
    ) {
        return newVerificationRepair().recoverPending(sink);
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"' so sh reads it
     * literally: a'b becomes 'a'"'"'b', and null becomes an empty quoted string.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
