/*
 * Reads and toggles four capabilities of the Cursor package: device owner, the
 * WRITE_SECURE_SETTINGS grant, the default input method and its accessibility service. It does
 * this by running shell tools such as dpm, pm, ime, settings, dumpsys and content call. Every
 * command goes through run, which refuses to start once the thread is interrupted and then hands
 * off to the CommandRunner. By default that runner is executeCommand, with a ten-second limit and
 * a capped output buffer. Most changes are confirmed by reading the state back, and failures
 * surface as CapabilityException with a string error code. The synchronized input-method methods
 * share the original-IME record file and the last restore request id.
 */
package com.valvivik.scrcpy.handler;

import android.content.ComponentName;
import android.os.Build;
import android.util.AtomicFile;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.ProcessCompat;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance comes from getInstance, built with the default process runner. The public
 * constructor lets a caller supply a different CommandRunner, so the same logic can run over
 * canned command output.
 */
final class CursorCapabilityController {

    /**
     * These four keys are the only values that isCapabilityEnabled and setCapability accept. Any
     * other string ends in UNKNOWN_CAPABILITY, with the bad value echoed through safe so a null
     * still gives a readable message.
     */
    static final String CAPABILITY_DEVICE_OWNER = "deviceOwner";
    static final String CAPABILITY_WRITE_SECURE_SETTINGS = "writeSecureSettings";
    static final String CAPABILITY_INPUT_METHOD = "inputMethod";
    static final String CAPABILITY_ACCESSIBILITY = "accessibility";
    static final String CURSOR_PACKAGE = "com.lanviza.valvivik.cursor";
    static final String CURSOR_PROVIDER_URI = "content://com.lanviza.valvivik.cursor.provider";
    static final String CURSOR_SECURE_SETTINGS_URI =
            "content://com.lanviza.valvivik.cursor.secure-settings-control";
    /**
     * The short "package/.Class" form is what ComponentName.unflattenFromString expands by
     * prefixing the package. That is why comparisons below go through ComponentName rather than
     * plain string equality.
     */
    static final String CURSOR_DEVICE_ADMIN =
            CURSOR_PACKAGE + "/.CursorDeviceAdminReceiver";

    static final String CURSOR_INPUT_METHOD =
            CURSOR_PACKAGE + "/.CursorInputMethodService";

    // 无障碍服务的完整组件名
    static final String CURSOR_ACCESSIBILITY =
            CURSOR_PACKAGE + "/.ValvivikAccessibilityService";

    private static final String TAG = "CursorCapability";
    private static final String WRITE_SECURE_SETTINGS_PERMISSION =
            "android.permission.WRITE_SECURE_SETTINGS";

    private static final String ENABLED_ACCESSIBILITY_SERVICES =
            "enabled_accessibility_services";
    /**
     * Applies to each spawned process separately. executeCommand then allows one more second for
     * the output reader, so one command can hold the caller for about eleven seconds.
     */
    private static final long COMMAND_TIMEOUT_SECONDS = 10L;
    /**
     * 256 * 1024 = 262144 bytes of output are kept. readLimited reads and discards anything beyond
     * that so the child process cannot stall on a full pipe.
     */
    private static final int MAX_OUTPUT_BYTES = 256 * 1024;
    private static final CursorCapabilityController INSTANCE =
            new CursorCapabilityController();

    /**
     * This runner executes every command issued through run. It is fixed at construction and is
     * the default process runner when the constructor was given null.
     */
    private final CommandRunner commandRunner;

    private static final String CURSOR_RUNTIME_SERVICE =
            CURSOR_PACKAGE + "/.CursorRuntimeService";

    private static final String CURSOR_OWNER_CONTROL_URI =
            "content://com.lanviza.valvivik.cursor.device-owner-control";
    private static final String COMPAT_PACKAGE =
            "com.lanviza.valvivik.deviceownercompat";

    /**
     * Set to false when a disable request starts and back to true in a finally block. A restore
     * that throws still counts as finished for queryInputMethod.
     */
    private boolean lastRestoreRequestFinished;

    /**
     * This is the id of the most recent input-method disable request made through
     * setInputMethodFromCursor. queryInputMethod answers only for this id.
     */
    private String lastRestoreRequestId;

    private static final String METHOD_SET_ACCESSIBILITY_FROM_CURSOR_PAGE =
            "set_accessibility_from_cursor_page";

    private static final String METHOD_RESTORE_ACCESSIBILITY_IF_ALLOWED =
            "restore_accessibility_if_allowed";

    /**
     * Implementations return the exit code and the process text. Callers call methods on output
     * directly, so a runner must not return null output. The default runner merges stderr into it
     * and trims it.
     */
    public interface CommandRunner {
        CommandResult run(String... command);
    }

    public static final class CommandResult {
        final int exitCode;
        final String output;

        public CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * actualEnabled is the state observed after the operation and status is a token such as
     * ENABLED or ALREADY_DISABLED. controlPath names the route taken: SHELL, SHELL_FALLBACK,
     * CURSOR_UID, CURSOR_POLICY or CURSOR_USER_POLICY. A null policyState is stored as an empty
     * string.
     */
    public static final class CapabilityResult {
        final boolean actualEnabled;
        final String status;
        final String controlPath;
        final String policyState;

        public CapabilityResult(boolean actualEnabled, String status) {
            this(actualEnabled, status, "SHELL");
        }

        public CapabilityResult(boolean actualEnabled, String status, String controlPath) {
            this(actualEnabled, status, controlPath, "");
        }

        public CapabilityResult(boolean actualEnabled, String status,
                         String controlPath, String policyState) {
            this.actualEnabled = actualEnabled;
            this.status = status;
            this.controlPath = controlPath;
            this.policyState = policyState == null ? "" : policyState;
        }
    }

    /**
     * errorCode is the machine-readable part. isTerminalCommandFailure matches it by substring, so
     * any code containing TIMEOUT or INTERRUPTED stops every fallback chain.
     */
    public static final class CapabilityException extends Exception {
        final String errorCode;

        public CapabilityException(String errorCode, String message) {
            this(errorCode, message, null);
        }

        public CapabilityException(String errorCode, String message, Throwable cause) {
            // When the message is null or empty, the error code becomes the exception message, so
            // getMessage is never empty for a non-empty code.
            super(message == null || message.isEmpty() ? errorCode : message, cause);
            this.errorCode = errorCode;
        }
    }

    public static CursorCapabilityController getInstance() {
        return INSTANCE;
    }

    private CursorCapabilityController() {
        this(null);
    }

    /**
     * CommandRunner.run declares no checked exception. The default lambda therefore passes the
     * CapabilityException from executeCommand on through sneakyThrow, and it still reaches the
     * callers of run, which declare it.
     */
    public CursorCapabilityController(CommandRunner commandRunner) {
        this.commandRunner = commandRunner == null ? command -> {
            try {
                return executeCommand(command);
            } catch (CapabilityException error) {
                throw sneakyThrow(error);
            }
        } : commandRunner;
    }

    public boolean isCapabilityEnabled(String capability) throws CapabilityException {
        switch (capability) {
            case CAPABILITY_DEVICE_OWNER:
                return isCursorDeviceOwner();
            case CAPABILITY_WRITE_SECURE_SETTINGS:
                return isWriteSecureSettingsGranted();
            case CAPABILITY_INPUT_METHOD:
                return sameInputMethod(
                        CURSOR_INPUT_METHOD, readDefaultInputMethod());
            case CAPABILITY_ACCESSIBILITY:
                // The service counts as enabled only when its component is listed in
                // enabled_accessibility_services and accessibility_enabled reads exactly "1". A
                // listed service with the master switch at "0" reports false.
                return containsComponent(readEnabledAccessibilityServices(), CURSOR_ACCESSIBILITY)
                        && "1".equals(readSecureSetting("accessibility_enabled"));
            default:
                throw new CapabilityException("UNKNOWN_CAPABILITY", "不支持的 Cursor 能力: " + safe(capability));
        }
    }

    public CapabilityResult setCapability(String capability, boolean enabled) throws CapabilityException {
        switch (capability) {
            case CAPABILITY_DEVICE_OWNER:
                return enabled ? enableDeviceOwner() : clearDeviceOwnerIfPresent();
            case CAPABILITY_WRITE_SECURE_SETTINGS:
                return setWriteSecureSettingsEnabled(enabled);
            case CAPABILITY_INPUT_METHOD:
                return setInputMethodEnabled(enabled);
            case CAPABILITY_ACCESSIBILITY:
                return setAccessibilityEnabled(enabled);
            default:
                throw new CapabilityException("UNKNOWN_CAPABILITY", "不支持的 Cursor 能力: " + safe(capability));
        }
    }

    /**
     * Unlike disableDeviceOwner, this reports SKIPPED when Cursor is not the owner. No compat
     * package or cleanup work is started in that case.
     */
    public CapabilityResult clearDeviceOwnerIfPresent() throws CapabilityException {
        if (!isCursorDeviceOwner()) {
            return new CapabilityResult(false, "SKIPPED");
        }
        return disableDeviceOwner();
    }

    /**
     * The exit code of set-device-owner is not trusted. Success is decided by querying
     * isCursorDeviceOwner again. On failure, keywords in the output pick the code: "already" gives
     * OTHER_OWNER_EXISTS, and "provision", "account" or "not allowed" give
     * DEVICE_OWNER_NOT_ALLOWED.
     */
    public CapabilityResult enableDeviceOwner() throws CapabilityException {
        if (isCursorDeviceOwner()) {
            return new CapabilityResult(true, "ALREADY_ENABLED");
        }
        CommandResult adminResult = run(
                "dpm", "set-active-admin", CURSOR_DEVICE_ADMIN);
        // A non-zero exit is accepted when the output mentions "already", so re-running on a
        // device whose admin is already active still continues to set-device-owner.
        if (adminResult.exitCode != 0 && !containsIgnoreCase(adminResult.output, "already")) {
            throw new CapabilityException("DEVICE_ADMIN_ENABLE_FAILED", summarize(adminResult.output, adminResult.exitCode));
        }
        CommandResult ownerResult = run(
                "dpm", "set-device-owner", CURSOR_DEVICE_ADMIN);
        if (!isCursorDeviceOwner()) {
            String summary = summarize(ownerResult.output, ownerResult.exitCode);
            if (containsIgnoreCase(summary, "already")) {
                throw new CapabilityException("OTHER_OWNER_EXISTS", summary);
            }
            if (containsIgnoreCase(summary, "provision")
                    || containsIgnoreCase(summary, "account")
                    || containsIgnoreCase(summary, "not allowed")) {
                throw new CapabilityException("DEVICE_OWNER_NOT_ALLOWED", summary);
            }
            throw new CapabilityException("DEVICE_OWNER_ENABLE_FAILED", summary);
        }
        return new CapabilityResult(true, "ENABLED");
    }

    /**
     * Optionally installs an embedded compat APK first, then asks Cursor's owner-control provider
     * to clear_device_owner. It polls for up to 16 × 250 ms = 4 seconds until Cursor is no longer
     * owner. Any failure uninstalls a compat package it installed, deletes the extracted files and
     * rethrows. On success the same cleanup only downgrades the status to
     * DISABLED_WITH_CLEANUP_WARNING.
     */
    public CapabilityResult disableDeviceOwner() throws CapabilityException {
        if (!isCursorDeviceOwner()) {
            return new CapabilityResult(false, "ALREADY_DISABLED");
        }
        boolean compatInstalled = false;
        try {
            // The compat package is (re)installed unless it is absent and the telephony provider is present
            if (isPackageInstalled(COMPAT_PACKAGE)
                    || !hasProviderAuthority("telephony")) {
                final File apk;
                try {
                    apk = EmbeddedDeviceOwnerCompatApk.extract();
                } catch (EmbeddedDeviceOwnerCompatApk.CompatResourceException error) {
                    throw new CapabilityException(error.errorCode, error.getMessage());
                }
                // The extracted APK is made world-readable with mode 644 before pm install reads
                // it. A failed chmod is reported as an invalid compat resource.
                CommandResult chmod = run("chmod", "644", apk.getAbsolutePath());
                if (chmod.exitCode != 0) {
                    throw new CapabilityException(
                            "DEVICE_OWNER_COMPAT_RESOURCE_INVALID",
                            "无法设置兼容 APK 安装权限: "
                                    + summarize(chmod.output, chmod.exitCode));
                }
                CommandResult install = run(
                        "pm", "install", "-r", apk.getAbsolutePath());
                // Installation counts only when three things hold together: exit code 0, a success
                // word in the output, and pm path now finding the package.
                if (install.exitCode == 0
                        && (containsIgnoreCase(install.output, "success")
                        || install.output.contains("成功"))
                        && isPackageInstalled(COMPAT_PACKAGE)) {
                    // The flag is raised as soon as the install is confirmed. If the telephony
                    // check just below throws, the catch block still uninstalls the package.
                    compatInstalled = true;
                } else {
                    String summary = summarize(
                            install.output, install.exitCode);
                    String code = containsIgnoreCase(summary, "UPDATE_INCOMPATIBLE")
                            || containsIgnoreCase(summary, "signature")
                            ? "DEVICE_OWNER_COMPAT_SIGNATURE_MISMATCH"
                            : "DEVICE_OWNER_COMPAT_INSTALL_FAILED";
                    throw new CapabilityException(code, summary);
                }
                if (!hasProviderAuthority("telephony")) {
                    throw new CapabilityException(
                            "DEVICE_OWNER_COMPAT_UNAVAILABLE",
                            "退出兼容 Provider 安装后仍不可用");
                }
                compatInstalled = true;
            }
            // The exit code and output of this call feed only the failure message. Whether the
            // owner was cleared is decided solely by the polling below.
            CommandResult command = run(
                    "content", "call", "--user", "0",
                    "--uri", CURSOR_OWNER_CONTROL_URI,
                    "--method", "clear_device_owner");
            for (int i = 0; i < 16 && isCursorDeviceOwner(); i++) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before throwing, so every later run call on
                    // this thread fails at once with COMMAND_INTERRUPTED, including the cleanup
                    // commands in the catch block.
                    Thread.currentThread().interrupt();
                    throw new CapabilityException(
                            "COMMAND_INTERRUPTED", "等待 Device Owner 退出时被中断");
                }
            }
            if (isCursorDeviceOwner()) {
                throw new CapabilityException("DEVICE_OWNER_DISABLE_FAILED", summarize(command.output, command.exitCode));
            }
        } catch (Throwable failure) {
            if (compatInstalled) {
                try {
                    CommandResult cleanup = run(
                            "pm", "uninstall", COMPAT_PACKAGE);
                    if (cleanup.exitCode != 0
                            || isPackageInstalled(COMPAT_PACKAGE)) {
                        Logger.warn(TAG + " Device Owner 兼容包清理失败: "
                                + summarize(cleanup.output, cleanup.exitCode));
                    }
                } catch (Exception error) {
                    Logger.warn(TAG + " Device Owner 兼容包清理异常: " + error.getMessage());
                }
            }
            if (!EmbeddedDeviceOwnerCompatApk.cleanupExtractedFiles()) {
                Logger.warn(TAG + " Device Owner 兼容 APK 临时文件清理失败");
            }
            throw failure;
        }
        // Cleanup problems after a successful clear are logged and reflected in the status rather
        // than thrown, because the device owner is already gone at this point.
        boolean cleanupWarning = false;
        if (compatInstalled) {
            try {
                CommandResult cleanup = run(
                        "pm", "uninstall", COMPAT_PACKAGE);
                if (cleanup.exitCode != 0
                        || isPackageInstalled(COMPAT_PACKAGE)) {
                    cleanupWarning = true;
                    Logger.warn(TAG + " Device Owner 兼容包清理失败: "
                            + summarize(cleanup.output, cleanup.exitCode));
                }
            } catch (Exception error) {
                cleanupWarning = true;
                Logger.warn(TAG + " Device Owner 兼容包清理异常: " + error.getMessage());
            }
        }
        if (!EmbeddedDeviceOwnerCompatApk.cleanupExtractedFiles()) {
            cleanupWarning = true;
            Logger.warn(TAG + " Device Owner 兼容 APK 临时文件清理失败");
        }
        return new CapabilityResult(false, cleanupWarning
                ? "DISABLED_WITH_CLEANUP_WARNING" : "DISABLED");
    }

    /**
     * Scans the text of dumpsys package providers for three spellings of the authority. For
     * "telephony" these are "[telephony]", "authority=telephony" and " telephony:". A non-zero
     * exit is an error, not a false.
     */
    private boolean hasProviderAuthority(String authority)
            throws CapabilityException {
        CommandResult result = run("dumpsys", "package", "providers");
        if (result.exitCode != 0) {
            throw new CapabilityException(
                    "PROVIDER_QUERY_FAILED",
                    summarize(result.output, result.exitCode));
        }
        return result.output.contains("[" + authority + "]")
                || result.output.contains("authority=" + authority)
                || result.output.contains(" " + authority + ":");
    }

    /**
     * The owner-control provider's answer is used first. Only output containing neither status
     * token, such as when the provider is missing, falls back to parsing dumpsys device_policy. A
     * failing dumpsys becomes DEVICE_POLICY_READ_FAILED.
     */
    private boolean isCursorDeviceOwner() throws CapabilityException {
        CommandResult ownerResult = run(
                "content", "call", "--user", "0",
                "--uri", CURSOR_OWNER_CONTROL_URI,
                "--method", "get_device_owner");
        if (ownerResult.output.contains("status=DEVICE_OWNER")) {
            return true;
        }
        if (ownerResult.output.contains("status=NOT_DEVICE_OWNER")) {
            return false;
        }
        CommandResult result = run("dumpsys", "device_policy");
        if (result.exitCode != 0) {
            throw new CapabilityException(
                    "DEVICE_POLICY_READ_FAILED",
                    summarize(result.output, result.exitCode));
        }
        String[] lines = result.output.split("\\r?\\n");
        // Look for the Cursor package within the 12 lines after a "Device Owner" header
        int followingLines = 0;
        for (String line : lines) {
            // Each header resets the counter to 12. The window covers the header line itself plus
            // the 11 lines after the most recent header.
            if (line.contains("Device Owner")) {
                followingLines = 12;
            }
            if (followingLines > 0) {
                if (line.contains(CURSOR_PACKAGE)) {
                    return true;
                }
                followingLines--;
            }
        }
        return false;
    }

    /**
     * A non-zero exit from pm path is read as "not installed" rather than as an error.
     */
    private boolean isPackageInstalled(String packageName)
            throws CapabilityException {
        CommandResult result = run("pm", "path", packageName);
        return result.exitCode == 0
                && result.output.contains("package:");
    }

    private boolean isWriteSecureSettingsGranted() throws CapabilityException {
        CommandResult result = run("dumpsys", "package", CURSOR_PACKAGE);
        if (result.exitCode != 0) {
            throw new CapabilityException(
                    "PACKAGE_PERMISSION_READ_FAILED",
                    summarize(result.output, result.exitCode));
        }
        return isPermissionGrantedInPackageDump(result.output, WRITE_SECURE_SETTINGS_PERMISSION);
    }

    public CapabilityResult grantWriteSecureSettings() {
        return setWriteSecureSettingsEnabled(true);
    }

    /**
     * This method declares no checked exception, yet CapabilityException escapes unchanged through
     * sneakyThrow. setCapability, which declares it, is the typed entry point. The grant or revoke
     * is verified by a second package dump.
     */
    public CapabilityResult setWriteSecureSettingsEnabled(boolean enabled) {
        try {
            boolean current = isWriteSecureSettingsGranted();
            if (current == enabled) {
                return new CapabilityResult(current, enabled ? "ALREADY_ENABLED" : "ALREADY_DISABLED");
            }
            String command = enabled ? "grant" : "revoke";
            runChecked(enabled
                            ? "WRITE_SECURE_SETTINGS_GRANT_FAILED"
                            : "WRITE_SECURE_SETTINGS_REVOKE_FAILED",
                    "pm", command, CURSOR_PACKAGE, WRITE_SECURE_SETTINGS_PERMISSION);
            boolean resultState = isWriteSecureSettingsGranted();
            if (resultState != enabled) {
                throw new CapabilityException(
                        enabled
                                ? "WRITE_SECURE_SETTINGS_VERIFY_FAILED"
                                : "WRITE_SECURE_SETTINGS_REVOKE_VERIFY_FAILED",
                        enabled
                                ? "WRITE_SECURE_SETTINGS 授权后回读仍未生效"
                                : "WRITE_SECURE_SETTINGS 撤销后回读仍为已授权");
            }
            return new CapabilityResult(resultState, enabled ? "ENABLED" : "DISABLED");
        } catch (CapabilityException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A response counts as coming from Cursor's secure-settings provider only when it contains
     * both "status=" and "actualEnabled=". The provider's own result and a shell read-back must
     * both match the request. Any other output drops to the shell path, which edits
     * enabled_accessibility_services directly.
     */
    public CapabilityResult setAccessibilityEnabled(boolean enabled)
            throws CapabilityException {
        CommandResult result = run(
                "content", "call", "--user", "0",
                "--uri", CURSOR_SECURE_SETTINGS_URI,
                "--method",
                enabled
                        ? "enable_accessibility"
                        : "disable_accessibility");
        if (isSecureSettingsProviderResponse(result.output)) {
            // A missing actualEnabled field defaults to the requested value here, so only the
            // shell cross-check can reject the result.
            boolean actualEnabled = containsBundleBoolean(result.output, "actualEnabled", enabled);
            String errorCode = readBundleValue(result.output, "errorCode");
            String type = readBundleValue(result.output, "status");
            if (!errorCode.isEmpty() || "FAILED".equals(type)) {
                throw new CapabilityException(errorCode.isEmpty() ? "ACCESSIBILITY_APP_CONTROL_FAILED" : errorCode,
                        nonEmpty(readBundleValue(result.output, "errorMessage"), "Cursor UID 无障碍控制失败"));
            }
            boolean shellEnabled = containsComponent(
                    readEnabledAccessibilityServices(), CURSOR_ACCESSIBILITY)
                    && "1".equals(readSecureSetting("accessibility_enabled"));
            if (shellEnabled != enabled || actualEnabled != enabled) {
                throw new CapabilityException("ACCESSIBILITY_VERIFY_FAILED",
                        "Cursor UID 写入后 shell 交叉回读不一致");
            }
            String finalType = type.isEmpty()
                    ? enabled
                    ? "ENABLED" : "DISABLED" : type;
            return new CapabilityResult(actualEnabled, finalType, "CURSOR_UID");
        }
        Logger.warn(TAG + " Cursor 无障碍 Provider 不可用，使用旧版 shell 兜底");
        // The set keeps the original order. Rewriting the list leaves the other services where
        // they were, and an already present Cursor entry in any equivalent spelling is not added
        // twice.
        Set<String> enabledServices = readEnabledAccessibilityServices();
        if (enabled) {
            if (!containsComponent(enabledServices, CURSOR_ACCESSIBILITY)) {
                enabledServices.add(CURSOR_ACCESSIBILITY);
            }
        } else {
            removeComponent(enabledServices, CURSOR_ACCESSIBILITY);
        }
        writeSecureSetting(
                ENABLED_ACCESSIBILITY_SERVICES, joinServices(enabledServices));
        // When disabling, the master switch is turned off only if no services remain. Other
        // enabled services therefore keep running.
        if (enabled) {
            writeSecureSetting("accessibility_enabled", "1");
        } else if (enabledServices.isEmpty()) {
            writeSecureSetting("accessibility_enabled", "0");
        }
        boolean shellEnabled = containsComponent(
                readEnabledAccessibilityServices(), CURSOR_ACCESSIBILITY)
                && "1".equals(readSecureSetting("accessibility_enabled"));
        if (shellEnabled != enabled) {
            throw new CapabilityException("ACCESSIBILITY_VERIFY_FAILED",
                    "无障碍服务状态回读与请求不一致");
        }
        return new CapabilityResult(shellEnabled,
                enabled ? "ENABLED" : "DISABLED", "SHELL_FALLBACK");
    }

    /**
     * Calls the explicit user-policy method with the flag as its argument. A response that is not
     * provider-shaped, or that reports METHOD_UNSUPPORTED, is acceptable only for a Cursor with
     * versionCode below 55. That case falls back to setAccessibilityEnabled; 55 or above throws.
     * preferenceState from the provider is passed through to the result.
     */
    public CapabilityResult setAccessibilityFromCursorPage(boolean enabled)
            throws CapabilityException {
        CommandResult result = run(
                "content", "call", "--user", "0",
                "--uri", CURSOR_SECURE_SETTINGS_URI,
                "--method", METHOD_SET_ACCESSIBILITY_FROM_CURSOR_PAGE,
                "--arg", Boolean.toString(enabled));
        String reason;
        if (!isSecureSettingsProviderResponse(result.output)) {
            if (isAccessibilityPolicyProtocolExpected()) {
                throw new CapabilityException(
                        "ACCESSIBILITY_POLICY_RESPONSE_INVALID",
                        "新版 Cursor 未返回有效的显式无障碍策略结果");
            }
            reason = "Cursor 不支持显式无障碍策略方法，使用旧版兼容路径";
        } else if ("METHOD_UNSUPPORTED".equals(readBundleValue(
                result.output, "errorCode"))) {
            if (isAccessibilityPolicyProtocolExpected()) {
                throw new CapabilityException(
                        "ACCESSIBILITY_POLICY_METHOD_MISSING",
                        "新版 Cursor 缺少显式无障碍策略方法");
            }
            reason = "旧 Cursor 未实现显式无障碍策略方法，使用旧版兼容路径";
        } else {
            CapabilityResult capability = parseAccessibilityProviderResult(
                    result.output, enabled, "CURSOR_USER_POLICY", true);
            return new CapabilityResult(
                    capability.actualEnabled,
                    capability.status,
                    capability.controlPath,
                    readBundleValue(result.output, "preferenceState"));
        }
        Logger.warn(TAG + " " + reason);
        return setAccessibilityEnabled(enabled);
    }

    /**
     * Asks the provider to restore accessibility only if its policy allows. The legacy path for a
     * versionCode below 55 force-enables and reports UNSPECIFIED as the policy state.
     * SKIPPED_USER_DISABLED is returned without a live check, with actualEnabled defaulting to
     * false and the policy state defaulting to USER_DISABLED.
     */
    public CapabilityResult restoreAccessibilityIfAllowed()
            throws CapabilityException {
        CommandResult result = run(
                "content", "call", "--user", "0",
                "--uri", CURSOR_SECURE_SETTINGS_URI,
                "--method", METHOD_RESTORE_ACCESSIBILITY_IF_ALLOWED);
        if (!isSecureSettingsProviderResponse(result.output)) {
            if (isAccessibilityPolicyProtocolExpected()) {
                throw new CapabilityException(
                        "ACCESSIBILITY_POLICY_RESPONSE_INVALID",
                        "新版 Cursor 未返回有效的自动恢复策略结果");
            }
            Logger.warn(TAG + " Cursor 无原子恢复方法，按 UNSPECIFIED 使用旧版兼容路径");
            CapabilityResult capability = setAccessibilityEnabled(true);
            return new CapabilityResult(
                    capability.actualEnabled,
                    capability.status,
                    capability.controlPath,
                    "UNSPECIFIED");
        }
        if ("METHOD_UNSUPPORTED".equals(readBundleValue(
                result.output, "errorCode"))) {
            if (isAccessibilityPolicyProtocolExpected()) {
                throw new CapabilityException(
                        "ACCESSIBILITY_POLICY_METHOD_MISSING",
                        "新版 Cursor 缺少自动恢复策略方法");
            }
            Logger.warn(TAG + " 旧 Cursor 未实现原子恢复方法，按 UNSPECIFIED 兼容");
            CapabilityResult capability = setAccessibilityEnabled(true);
            return new CapabilityResult(
                    capability.actualEnabled,
                    capability.status,
                    capability.controlPath,
                    "UNSPECIFIED");
        }
        String status = readBundleValue(result.output, "status");
        String preferenceState =
                readBundleValue(result.output, "preferenceState");
        if ("SKIPPED_USER_DISABLED".equals(status)) {
            return new CapabilityResult(
                    containsBundleBoolean(result.output, "actualEnabled", false),
                    status,
                    "CURSOR_POLICY",
                    preferenceState.isEmpty() ? "USER_DISABLED" : preferenceState);
        }
        CapabilityResult capability = parseAccessibilityProviderResult(
                result.output, true, "CURSOR_POLICY", true);
        return new CapabilityResult(
                capability.actualEnabled,
                capability.status,
                capability.controlPath,
                preferenceState);
    }

    /**
     * Answers only for the id of the latest disable request and only once it has finished. A null
     * id, an older id or no request yet gives IME_RESULT_UNKNOWN. The result says whether Cursor's
     * IME is the current default.
     */
    public synchronized CapabilityResult queryInputMethod(String requestId)
            throws CapabilityException {
        if (requestId == null
                || !requestId.equals(lastRestoreRequestId)
                || !lastRestoreRequestFinished) {
            throw new CapabilityException(
                    "IME_RESULT_UNKNOWN", "未确认对应恢复请求已结束");
        }
        String current = readDefaultInputMethod();
        if (!isValidComponent(current)) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN", "无法确认当前输入法");
        }
        return new CapabilityResult(
                sameInputMethod(CURSOR_INPUT_METHOD, current),
                "QUERY_COMPLETE",
                "SHELL");
    }

    /**
     * Enabling does not touch the request tracking. Only a disable records the id, so a later
     * queryInputMethod for an enable request id is refused.
     */
    public synchronized CapabilityResult setInputMethodFromCursor(
            String requestId, boolean enabled)
            throws CapabilityException {
        if (enabled) {
            return setInputMethodEnabled(true);
        }
        lastRestoreRequestId = requestId;
        lastRestoreRequestFinished = false;
        try {
            return setInputMethodEnabled(false);
        } finally {
            lastRestoreRequestFinished = true;
        }
    }

    /**
     * A Cursor target goes through setInputMethodEnabled, so the original IME is recorded and the
     * fallback rules apply. Any other target is switched by the shell directly and leaves no
     * restore record.
     */
    public synchronized String switchInputMethod(String target) throws CapabilityException {
        if (sameInputMethod(CURSOR_INPUT_METHOD, target)) {
            setInputMethodEnabled(true);
            return CURSOR_INPUT_METHOD;
        }
        return switchInputMethodWithShell(target);
    }

    /**
     * Tries the shell first. On failure, IME_ALREADY_CHANGED means the user already left Cursor.
     * On API 34 and above, and for timeouts, interrupts, ORIGINAL_IME*, unknown or changed current
     * IME and failed verification, the shell error is rethrown. If the current IME moved since the
     * start, the method stops. Otherwise it tries the provider, and a null from the provider
     * rethrows the shell error.
     */
    public synchronized CapabilityResult setInputMethodEnabled(boolean enabled)
            throws CapabilityException {
        String current = readDefaultInputMethod();
        // Enabling when Cursor is already current returns before the validity check, so it
        // succeeds even though no restore record is written.
        if (enabled && sameInputMethod(CURSOR_INPUT_METHOD, current)) {
            return new CapabilityResult(true, "ALREADY_ENABLED", "SHELL");
        }
        if (!isValidComponent(current)) {
            throw new CapabilityException("IME_CURRENT_UNKNOWN", "无法确认当前输入法");
        }
        if (!enabled
                && !sameInputMethod(CURSOR_INPUT_METHOD, current)) {
            return new CapabilityResult(false, "ALREADY_DISABLED");
        }
        try {
            if (enabled) {
                switchInputMethodWithShell(CURSOR_INPUT_METHOD);
                return new CapabilityResult(true, "ENABLED", "SHELL");
            }
            restoreOriginalInputMethodWithShell();
            return new CapabilityResult(false, "DISABLED", "SHELL");
        } catch (CapabilityException shellError) {
            if ("IME_ALREADY_CHANGED".equals(shellError.errorCode)) {
                return new CapabilityResult(false, "ALREADY_DISABLED", "SHELL");
            }
            Logger.warn(TAG + " shell 输入法切换失败，检查低版本 Cursor UID 兜底: code="
                    + shellError.errorCode + " error=" + shellError.getMessage());
            if (Build.VERSION.SDK_INT >= 34) {
                throw shellError;
            }
            if (shellError.errorCode.contains("TIMEOUT")
                    || shellError.errorCode.contains("INTERRUPTED")
                    || shellError.errorCode.startsWith("ORIGINAL_IME")
                    || shellError.errorCode.equals("IME_CURRENT_UNKNOWN")
                    || shellError.errorCode.equals("IME_CURRENT_CHANGED")
                    || shellError.errorCode.equals("IME_VERIFY_FAILED")) {
                throw shellError;
            }
            String afterError = readDefaultInputMethod();
            // Example: a disable starts with Cursor current, and after the error the user picked
            // another valid IME. That counts as ALREADY_DISABLED. Moving to an unparsable value,
            // or anything during an enable, gives IME_CURRENT_CHANGED.
            if (!sameInputMethod(current, afterError)) {
                if (!enabled
                        && isValidComponent(afterError)
                        && !sameInputMethod(CURSOR_INPUT_METHOD, afterError)) {
                    return new CapabilityResult(
                            false, "ALREADY_DISABLED", "SHELL");
                }
                throw new CapabilityException(
                        "IME_CURRENT_CHANGED", "兼容切换前用户已更改输入法");
            }
            CapabilityResult uidResult = setInputMethodViaProvider(enabled);
            if (uidResult != null) {
                return uidResult;
            }
            throw shellError;
        }
    }

    /**
     * Returns whatever IME is current after the attempt, which may differ from the restored target
     * if the user switched in between.
     */
    public synchronized String restoreOriginalInputMethod()
            throws CapabilityException {
        setInputMethodEnabled(false);
        return readDefaultInputMethod();
    }

    /**
     * The target is resolved before anything changes, so a record conflict or a missing IME throws
     * without side effects. The restore proceeds only while Cursor is current. The check is
     * repeated after "ime enable", because the user can switch in that gap. The final "ime set" is
     * then verified against the target.
     */
    private String restoreOriginalInputMethodWithShell()
            throws CapabilityException {
        final String target = resolveOriginalInputMethod();
        final String before = readDefaultInputMethod();
        if (!isValidComponent(before)) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN", "无法确认当前输入法");
        }
        if (!sameInputMethod(CURSOR_INPUT_METHOD, before)) {
            if (!isValidComponent(before)) {
                throw new CapabilityException(
                        "IME_CURRENT_UNKNOWN", "无法确认当前输入法");
            }
            throw new CapabilityException(
                    "IME_ALREADY_CHANGED", "用户已自行选择其它输入法");
        }
        runChecked("IME_ENABLE_FAILED", "ime", "enable", target);
        String interrupted = readDefaultInputMethod();
        if (!sameInputMethod(CURSOR_INPUT_METHOD, interrupted)) {
            if (!isValidComponent(interrupted)) {
                throw new CapabilityException(
                        "IME_CURRENT_UNKNOWN", "无法确认当前输入法");
            }
            throw new CapabilityException(
                    "IME_ALREADY_CHANGED", "用户已自行选择其它输入法");
        }
        runChecked("IME_RESTORE_FAILED", "ime", "set", target);
        String after = readDefaultInputMethod();
        if (!sameInputMethod(target, after)) {
            throw new CapabilityException(
                    "IME_VERIFY_FAILED", "系统未还原到请求的原输入法");
        }
        return target;
    }

    /**
     * The target must be a valid component listed by ime list. When switching from another IME to
     * Cursor, the outgoing IME is saved locally with a timestamp and also through the provider's
     * remember_input_method. The same current IME must still be active after "ime enable" before
     * "ime set" runs, and the result is read back.
     */
    private String switchInputMethodWithShell(String target)
            throws CapabilityException {
        if (!isValidComponent(target)
                || !containsComponent(listInputMethods(), target)) {
            throw new CapabilityException(
                    "IME_TARGET_UNAVAILABLE", "目标输入法不存在");
        }
        wakeCursorRuntimeBestEffort();
        String before = readDefaultInputMethod();
        if (!isValidComponent(before)) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN", "无法确认当前输入法");
        }
        // The outgoing IME is recorded only when it differs from Cursor. Re-selecting Cursor while
        // it is current keeps the earlier record instead of overwriting it with Cursor itself.
        if (sameInputMethod(target, CURSOR_INPUT_METHOD)
                && !sameInputMethod(target, before)) {
            if (!containsComponent(listInputMethods(), before)) {
                throw new CapabilityException(
                        "ORIGINAL_IME_UNAVAILABLE",
                        "当前输入法已不存在，无法保证后续恢复");
            }
            writeOriginalInputMethod(before);
            CommandResult buffered = run(
                    "content", "call", "--user", "0",
                    "--uri", CURSOR_SECURE_SETTINGS_URI,
                    "--method", "remember_input_method",
                    "--arg", before);
            String error = readBundleValue(buffered.output, "errorCode");
            if ("IME_CURRENT_CHANGED".equals(error)) {
                throw new CapabilityException(
                        error, "保存前用户已切换输入法");
            }
            // An empty error code passes, including output from a provider that returned nothing
            // parseable. METHOD_UNSUPPORTED from an older provider is also tolerated, since the
            // local file still holds the record.
            if (!error.isEmpty()
                    && !"METHOD_UNSUPPORTED".equals(error)) {
                throw new CapabilityException(
                        error, "兼容输入法记录保存失败");
            }
        }
        runChecked("IME_ENABLE_FAILED", "ime", "enable", target);
        String interrupted = readDefaultInputMethod();
        if (!sameInputMethod(before, interrupted)) {
            throw new CapabilityException(
                    "IME_CURRENT_CHANGED", "切换前当前输入法已变化");
        }
        runChecked("IME_SWITCH_FAILED", "ime", "set", target);
        String resultValue = readDefaultInputMethod();
        if (!sameInputMethod(target, resultValue)) {
            throw new CapabilityException(
                    "IME_VERIFY_FAILED", "系统未切换到目标输入法");
        }
        return target;
    }

    /**
     * Disabling requires the provider to report imeRestoreProtocol "2" and passes it the resolved
     * original IME, while enabling passes an empty argument. A response that is not
     * provider-shaped returns null, so the caller rethrows its shell error. A missing
     * actualEnabled defaults to the opposite of the request, which makes verification fail.
     */
    private CapabilityResult setInputMethodViaProvider(boolean enabled)
            throws CapabilityException {
        wakeCursorRuntimeBestEffort();
        String targetRecord;
        if (enabled) {
            targetRecord = "";
        } else {
            targetRecord = resolveOriginalInputMethod();
            String protocol = readBundleValue(run(
                    "content", "call", "--user", "0",
                    "--uri", CURSOR_SECURE_SETTINGS_URI,
                    "--method", "get_input_method").output,
                    "imeRestoreProtocol");
            if (!"2".equals(protocol)) {
                throw new CapabilityException(
                        "ORIGINAL_IME_PROVIDER_UPGRADE_REQUIRED",
                        "旧版 Cursor 无法校验统一恢复目标");
            }
        }
        CommandResult result = run(
                "content", "call", "--user", "0",
                "--uri", CURSOR_SECURE_SETTINGS_URI,
                "--method", enabled ? "enable_input_method" : "disable_input_method",
                "--arg", targetRecord);
        if (!isSecureSettingsProviderResponse(result.output)) {
            return null;
        }
        boolean actualEnabled = containsBundleBoolean(result.output, "actualEnabled", !enabled);
        String errorCode = readBundleValue(result.output, "errorCode");
        String type = readBundleValue(result.output, "status");
        if (!errorCode.isEmpty() || "FAILED".equals(type)) {
            throw new CapabilityException(errorCode.isEmpty() ? "IME_APP_CONTROL_FAILED" : errorCode,
                    nonEmpty(readBundleValue(result.output, "errorMessage"), "Cursor UID 输入法控制失败"));
        }
        String currentIme = readDefaultInputMethod();
        boolean selected = sameInputMethod(CURSOR_INPUT_METHOD, currentIme);
        // Unless the provider reports ALREADY_DISABLED, a disable must land exactly on the same
        // target this class resolved, not merely on some other non-Cursor IME.
        if (!enabled
                && !"ALREADY_DISABLED".equals(type)
                && !sameInputMethod(targetRecord, currentIme)) {
            throw new CapabilityException(
                    "IME_VERIFY_FAILED", "兼容路径未恢复到同一个目标");
        }
        if (actualEnabled != enabled || selected != enabled) {
            throw new CapabilityException("IME_VERIFY_FAILED", "Cursor UID 写入后输入法状态交叉回读不一致");
        }
        return new CapabilityResult(
                actualEnabled, type.isEmpty() ? enabled ? "ENABLED" : "DISABLED" : type, "CURSOR_UID");
    }

    /**
     * A missing actualEnabled defaults to the opposite of the request, so a provider that omits it
     * fails the check. Both calls in this class pass verifyLiveState as true, which cross-checks
     * the settings read through the shell.
     */
    private CapabilityResult parseAccessibilityProviderResult(
            String output, boolean enabled, String controlPath, boolean verifyLiveState)
            throws CapabilityException {
        boolean actualEnabled = containsBundleBoolean(output, "actualEnabled", !enabled);
        String errorCode = readBundleValue(output, "errorCode");
        String type = readBundleValue(output, "status");
        if (!errorCode.isEmpty() || "FAILED".equals(type)) {
            throw new CapabilityException(errorCode.isEmpty() ? "ACCESSIBILITY_APP_CONTROL_FAILED" : errorCode,
                    nonEmpty(readBundleValue(output, "errorMessage"), "Cursor UID 无障碍控制失败"));
        }
        if (verifyLiveState) {
            boolean componentEnabled = containsComponent(
                    readEnabledAccessibilityServices(), CURSOR_ACCESSIBILITY)
                    && "1".equals(readSecureSetting("accessibility_enabled"));
            if (componentEnabled != enabled || actualEnabled != enabled) {
                throw new CapabilityException("ACCESSIBILITY_VERIFY_FAILED",
                        "Cursor UID 写入后 shell 交叉回读不一致");
            }
        }
        return new CapabilityResult(actualEnabled, type.isEmpty()
                ? enabled ? "ENABLED" : "DISABLED" : type, controlPath);
    }

    /**
     * Reads the first versionCode in the Cursor package dump. 54 returns false, which permits the
     * legacy fallbacks; 55 returns true, which forbids them. A missing, unreadable or overflowing
     * number throws rather than guessing.
     */
    private boolean isAccessibilityPolicyProtocolExpected()
            throws CapabilityException {
        CommandResult result =
                run("dumpsys", "package", CURSOR_PACKAGE);
        if (result.exitCode != 0) {
            throw new CapabilityException(
                    "CURSOR_VERSION_READ_FAILED",
                    "无法确认 Cursor 版本，拒绝降级执行无障碍自动开启");
        }
        Matcher matcher = Pattern
                .compile("versionCode=([0-9]+)")
                .matcher(result.output);
        if (!matcher.find()) {
            throw new CapabilityException(
                    "CURSOR_VERSION_INVALID",
                    "Cursor 版本信息缺失，拒绝降级执行无障碍自动开启");
        }
        try {
            return Long.parseLong(matcher.group(1)) >= 55L;
        } catch (NumberFormatException invalid) {
            throw new CapabilityException(
                    "CURSOR_VERSION_INVALID",
                    "Cursor 版本信息非法，拒绝降级执行无障碍自动开启");
        }
    }

    private static boolean isSecureSettingsProviderResponse(String output) {
        return output != null
                && output.contains("status=")
                && output.contains("actualEnabled=");
    }

    /**
     * Takes the text after the first "key=" up to the nearest ',', '}' or ']'. For "Result:
     * Bundle[{status=ENABLED, actualEnabled=true}]" and key status the result is "ENABLED". An
     * absent key or null input yields "".
     */
    private static String readBundleValue(String output, String key) {
        if (output == null || key == null) {
            return "";
        }
        String prefix = key + "=";
        int start = output.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = output.length();
        for (char supported : new char[]{',', '}', ']'}) {
            int position = output.indexOf(supported, start);
            if (position >= 0 && position < end) {
                end = position;
            }
        }
        return output.substring(start, end).trim();
    }

    /**
     * The comparison ignores case. Anything other than true or false, including an absent key,
     * yields the fallback chosen by the caller.
     */
    private static boolean containsBundleBoolean(
            String output, String key, boolean fallback) {
        String value = readBundleValue(output, key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty()
                ? fallback
                : value.trim();
    }

    /**
     * Stores two lines, the component and the current time in epoch milliseconds. AtomicFile
     * writes a temporary file that finishWrite moves into place and failWrite discards, so a
     * reader sees either the old or the new record. The directory check tolerates another thread
     * creating it concurrently.
     */
    private void writeOriginalInputMethod(String value)
            throws CapabilityException {
        File file = new File(RuntimePaths.get().getOriginalImeFile());
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()
                && !parent.mkdirs() && !parent.isDirectory()) {
            throw new CapabilityException(
                    "ORIGINAL_IME_SAVE_FAILED", "无法创建输入法状态目录");
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write((value + "\n"
                    + System.currentTimeMillis() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
            throw new CapabilityException(
                    "ORIGINAL_IME_SAVE_FAILED", safe(error.getMessage()));
        }
    }

    /**
     * Returns only the first line, trimmed. A missing or empty file or a read error yields "",
     * which resolveOriginalInputMethod treats as no local record.
     */
    private String readOriginalInputMethod() {
        File file = new File(RuntimePaths.get().getOriginalImeFile());
        if (!file.isFile() || file.length() <= 0L) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file),
                        StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception error) {
            Logger.warn(TAG + " 读取原输入法失败: " + error.getMessage());
            return "";
        }
    }

    /**
     * Reads the second line as a timestamp. A missing file, missing line or non-number yields 0,
     * which the caller treats as an unknown save time.
     */
    private long readOriginalSavedAt() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(RuntimePaths.get().getOriginalImeFile()),
                StandardCharsets.UTF_8))) {
            reader.readLine();
            return parseSavedAt(reader.readLine());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static long parseSavedAt(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Prefers the local file and falls back to the provider's originalInputMethod. When both exist
     * and differ, the local copy wins only if its timestamp is known and strictly newer. Local
     * 2000 against remote 1500 uses local, while remote 2000 or local 0 gives
     * ORIGINAL_IME_CONFLICT. The chosen target must be valid, must not be Cursor and must still be
     * listed by ime list.
     */
    private String resolveOriginalInputMethod() throws CapabilityException {
        String cursorCopy = readOriginalInputMethod();
        CommandResult response = run("content", "call", "--user", "0",
                "--uri", CURSOR_SECURE_SETTINGS_URI,
                "--method", "get_input_method");
        String uidCopy = readBundleValue(
                response.output, "originalInputMethod");
        if (!cursorCopy.isEmpty() && !uidCopy.isEmpty()
                && !sameInputMethod(cursorCopy, uidCopy)) {
            long local = readOriginalSavedAt();
            long remote = parseSavedAt(
                    readBundleValue(response.output, "originalSavedAt"));
            if (local == 0L || remote >= local) {
                throw new CapabilityException(
                        "ORIGINAL_IME_CONFLICT", "原输入法记录冲突，请使用系统选择器");
            }
        }
        String target = cursorCopy.isEmpty() ? uidCopy : cursorCopy;
        if (!isValidComponent(target)
                || sameInputMethod(CURSOR_INPUT_METHOD, target)
                || !containsComponent(listInputMethods(), target)) {
            throw new CapabilityException(
                    "ORIGINAL_IME_UNAVAILABLE", "未找到可还原的原默认输入法");
        }
        return target;
    }

    /**
     * Clears the package's stopped state, pokes the provider's ensureReady and starts the runtime
     * service. Plain startservice is tried if the foreground start exits non-zero. Exit codes are
     * otherwise ignored, and only timeout or interrupt failures propagate.
     */
    private void wakeCursorRuntimeBestEffort() throws CapabilityException {
        try {
            run("cmd", "package", "set-stopped", CURSOR_PACKAGE, "false");
            run("content", "call", "--uri", CURSOR_PROVIDER_URI,
                    "--method", "ensureReady");
            CommandResult foreground = run(
                    "am", "start-foreground-service",
                    "-n", CURSOR_RUNTIME_SERVICE);
            if (foreground.exitCode != 0) {
                run("am", "startservice", "-n", CURSOR_RUNTIME_SERVICE);
            }
        } catch (CapabilityException error) {
            if (isTerminalCommandFailure(error)) {
                throw error;
            }
            Logger.warn(TAG + " 唤醒 Cursor Runtime 失败，继续切换输入法: "
                    + error.getMessage());
        }
    }

    /**
     * unflattenFromString returns null for text without a '/', so empty strings and bare package
     * names are rejected.
     */
    private static boolean isValidComponent(String value) {
        return value != null
                && !value.isEmpty()
                && ComponentName.unflattenFromString(value) != null;
    }

    /**
     * Compares the expanded names, so "pkg/.Svc" equals "pkg/pkg.Svc". If either side is invalid
     * the answer is false, so two empty readings never count as the same IME.
     */
    private static boolean sameInputMethod(String left, String right) {
        return isValidComponent(left)
                && isValidComponent(right)
                && ComponentName.unflattenFromString(left)
                .equals(ComponentName.unflattenFromString(right));
    }

    /**
     * The setting is read first. On a non-terminal failure the value is parsed from dumpsys
     * input_method. If both fail, the error combines both causes. An unset setting returns "",
     * which callers reject through isValidComponent.
     */
    private String readDefaultInputMethod() throws CapabilityException {
        try {
            return readSecureSetting("default_input_method");
        } catch (CapabilityException secureError) {
            if (isTerminalCommandFailure(secureError)) {
                throw secureError;
            }
            try {
                CommandResult result = run("dumpsys", "input_method");
                if (result.exitCode != 0) {
                    throw new CapabilityException(
                            "IME_CURRENT_UNKNOWN",
                            summarize(result.output, result.exitCode));
                }
                return parseCurrentInputMethod(result.output);
            } catch (CapabilityException fallbackError) {
                if (isTerminalCommandFailure(fallbackError)) {
                    throw fallbackError;
                }
                throw combinedFailure(
                        "IME_CURRENT_UNKNOWN",
                        "default_input_method",
                        secureError,
                        fallbackError);
            }
        }
    }

    /**
     * The output must contain exactly one state marker and is cut at mStartInputHistory. It must
     * then hold exactly one mCurrentUserId line, equal to 0, and exactly one mCurMethodId line
     * indented by two spaces, whose value passes isSettingComponent. Any ambiguity throws
     * IME_CURRENT_UNKNOWN instead of picking one.
     */
    public static String parseCurrentInputMethod(String output)
            throws CapabilityException {
        final String marker =
                "Current Input Method Manager state:";
        int start = output.indexOf(marker);
        if (start < 0
                || output.indexOf(
                marker, start + marker.length()) >= 0) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN",
                    "缺少唯一的当前 IME 状态区");
        }
        String state = output.substring(start + marker.length());
        int end = state.indexOf("mStartInputHistory:");
        if (end >= 0) {
            state = state.substring(0, end);
        }
        Matcher users = Pattern.compile(
                "(?m)^\\s*mCurrentUserId=(\\d+)\\s*$")
                .matcher(state);
        if (!users.find()
                || !"0".equals(users.group(1))
                || users.find()) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN",
                    "无法确认主用户的当前 IME 状态");
        }
        Matcher method = Pattern.compile(
                "(?m)^  mCurMethodId=([^\\r\\n]+)$")
                .matcher(state);
        if (!method.find()) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN", "当前 IME 字段缺失");
        }
        String value = method.group(1).trim();
        if (!isSettingComponent(value) || method.find()) {
            throw new CapabilityException(
                    "IME_CURRENT_UNKNOWN", "当前 IME 字段非法或有歧义");
        }
        return value;
    }

    /**
     * Each non-blank trimmed line of the listing is taken as an IME id. The LinkedHashSet drops
     * duplicates and keeps the listed order.
     */
    private Set<String> listInputMethods() throws CapabilityException {
        CommandResult result = run("ime", "list", "-a", "-s");
        if (result.exitCode != 0) {
            throw new CapabilityException(
                    "IME_LIST_FAILED", summarize(result.output, result.exitCode));
        }
        Set<String> services = new LinkedHashSet<>();
        String[] lines = result.output.split("\\r?\\n");
        for (String line : lines) {
            String value = line.trim();
            if (!value.isEmpty()) {
                services.add(value);
            }
        }
        return services;
    }

    /**
     * Splits the colon-separated setting into a mutable ordered set. setAccessibilityEnabled edits
     * this set and writes it back.
     */
    private Set<String> readEnabledAccessibilityServices() throws CapabilityException {
        String value = readSecureSetting(ENABLED_ACCESSIBILITY_SERVICES);
        Set<String> services = new LinkedHashSet<>();
        if (value.isEmpty()) {
            return services;
        }
        for (String service : value.split(":")) {
            String trimmed = service.trim();
            if (!trimmed.isEmpty()) {
                services.add(trimmed);
            }
        }
        return services;
    }

    /**
     * The value is validated before anything is written. settings put must exit 0 with empty
     * output. A non-executable or missing settings binary falls back to a content call on
     * PUT_secure, which must answer "Result: null" or "Result: Bundle[{}]". Whatever the path, the
     * value read back must equal the written value exactly.
     */
    private void writeSecureSetting(String key, String value) throws CapabilityException {
        validateSecureValue(key, value);
        CapabilityException settingsUnavailable = null;
        try {
            CommandResult result = run(
                    "settings", "--user", "0", "put", "secure", key, value);
            if (result.exitCode != 0) {
                CapabilityException failure = new CapabilityException(
                        "ACCESSIBILITY_WRITE_FAILED",
                        summarize(result.output, result.exitCode));
                if (isSettingsUnavailable(result)) {
                    settingsUnavailable = failure;
                } else {
                    throw failure;
                }
            } else if (!result.output.isEmpty()) {
                throw new CapabilityException(
                        "ACCESSIBILITY_WRITE_FAILED",
                        summarize(result.output, result.exitCode));
            }
        } catch (CapabilityException error) {
            if (isSettingsStartUnavailable(error)) {
                settingsUnavailable = error;
            } else {
                throw error;
            }
        }
        if (settingsUnavailable != null) {
            logSettingsFallback("put", key, settingsUnavailable);
            try {
                CommandResult fallback = run("content", "call", "--user", "0",
                        "--uri", "content://settings/secure",
                        "--method", "PUT_secure", "--arg", key,
                        "--extra", "_user:i:0", "--extra",
                        "value:s:" + encodeContentValue(
                                value, Build.VERSION.SDK_INT));
                if (fallback.exitCode != 0
                        || !("Result: null".equals(fallback.output.trim())
                        || "Result: Bundle[{}]".equals(fallback.output.trim()))) {
                    throw new CapabilityException(
                            "ACCESSIBILITY_WRITE_FAILED",
                            summarize(fallback.output, fallback.exitCode));
                }
            } catch (CapabilityException fallbackError) {
                if (isTerminalCommandFailure(fallbackError)) {
                    throw fallbackError;
                }
                throw combinedFailure(
                        "ACCESSIBILITY_WRITE_FAILED", key,
                        settingsUnavailable, fallbackError);
            }
        }
        String actual = readSecureSetting(key);
        if (!value.equals(actual)) {
            throw new CapabilityException(
                    "ACCESSIBILITY_VERIFY_FAILED",
                    "写入后回读不一致: key=" + key);
        }
    }

    /**
     * Mirrors writeSecureSetting: settings get first, then a content call on GET_secure when the
     * binary is unusable. Both paths pass through validateSecureValue, so a literal "null" comes
     * back as "".
     */
    private String readSecureSetting(String key) throws CapabilityException {
        CapabilityException settingsUnavailable = null;
        try {
            CommandResult result = run(
                    "settings", "--user", "0", "get", "secure", key);
            if (result.exitCode == 0) {
                return validateSecureValue(key, result.output);
            }
            CapabilityException failure = new CapabilityException(
                    "SETTINGS_READ_FAILED",
                    summarize(result.output, result.exitCode));
            if (isSettingsUnavailable(result)) {
                settingsUnavailable = failure;
            } else {
                throw failure;
            }
        } catch (CapabilityException error) {
            if (isSettingsStartUnavailable(error)) {
                settingsUnavailable = error;
            } else {
                throw error;
            }
        }
        // The error is never null here, because the success path returned and every other failure
        // above has already thrown.
        logSettingsFallback("get", key, settingsUnavailable);
        try {
            CommandResult fallback = run("content", "call", "--user", "0",
                    "--uri", "content://settings/secure",
                    "--method", "GET_secure", "--arg", key,
                    "--extra", "_user:i:0");
            if (fallback.exitCode != 0) {
                throw new CapabilityException(
                        "SETTINGS_READ_FAILED",
                        summarize(fallback.output, fallback.exitCode));
            }
            return parseSecureSettingBundle(key, fallback.output);
        } catch (CapabilityException fallbackError) {
            if (isTerminalCommandFailure(fallbackError)) {
                throw fallbackError;
            }
            throw combinedFailure(
                    "SETTINGS_READ_FAILED", key,
                    settingsUnavailable, fallbackError);
        }
    }

    /**
     * The AtomicBoolean makes only the first fallback per controller instance produce a log entry
     * with device details. Later fallbacks stay silent.
     */
    private void logSettingsFallback(
            String operation, String key, CapabilityException error) {
        if (settingsFallbackLogged.compareAndSet(false, true)) {
            Logger.warn(TAG + " settings 不可执行，回退 content: manufacturer="
                    + Build.MANUFACTURER + " model=" + Build.MODEL
                    + " operation=" + operation + " key=" + key, error);
        }
    }

    /**
     * From API 30 on, backslashes are escaped before colons, so the added escapes are not doubled.
     * For example, "a:b\c" becomes "a\:b\\c". Below API 30 the value is passed unchanged.
     */
    public static String encodeContentValue(String value, int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.R) {
            return value.replace("\\", "\\\\").replace(":", "\\:");
        }
        return value;
    }

    /**
     * The whole trimmed output must be one Bundle. "Result: Bundle[{value=1}]" yields "1", while
     * "Result: Bundle[{value=null}]" yields "" after validation. A missing or repeated value field
     * throws SETTINGS_READ_FAILED.
     */
    public static String parseSecureSettingBundle(String key, String output)
            throws CapabilityException {
        Matcher bundle = Pattern.compile(
                "^(?:Result: )?Bundle\\[\\{(.*)\\}\\]$")
                .matcher(output.trim());
        if (!bundle.matches()) {
            throw new CapabilityException(
                    "SETTINGS_READ_FAILED", "content 返回的 Bundle 格式无效: key=" + key);
        }
        Matcher value = Pattern.compile(
                "(?:^|,\\s*)value=([^,{}\\[\\]]*)(?=,|$)")
                .matcher(bundle.group(1));
        if (!value.find()) {
            throw new CapabilityException(
                    "SETTINGS_READ_FAILED", "content 缺少 value 字段: key=" + key);
        }
        String result = value.group(1).trim();
        if (value.find()) {
            throw new CapabilityException(
                    "SETTINGS_READ_FAILED", "content value 字段重复: key=" + key);
        }
        return validateSecureValue(key, result);
    }

    /**
     * Only the three known keys accept non-empty values: default_input_method takes one component,
     * and accessibility_enabled takes "0" or "1". enabled_accessibility_services takes
     * colon-joined components, and the -1 split makes "a/b:" or "a/b::c/d" fail on the empty
     * piece. Any other key accepts only "".
     */
    private static String validateSecureValue(String key, String value)
            throws CapabilityException {
        String trimmed = value.trim();
        if ("null".equals(trimmed)) {
            return "";
        }
        boolean empty = trimmed.isEmpty();
        boolean valid;
        if ("default_input_method".equals(key)) {
            valid = empty || isSettingComponent(trimmed);
        } else if ("accessibility_enabled".equals(key)) {
            valid = empty || "0".equals(trimmed) || "1".equals(trimmed);
        } else if (ENABLED_ACCESSIBILITY_SERVICES.equals(key)) {
            valid = empty;
            if (!empty) {
                valid = true;
                for (String item : trimmed.split(":", -1)) {
                    valid &= isSettingComponent(item);
                }
            }
        } else {
            valid = empty;
        }
        if (!valid) {
            throw new CapabilityException(
                    "SETTINGS_READ_FAILED",
                    "设置值格式无效: key=" + key);
        }
        return trimmed;
    }

    /**
     * Restricts the text to letters, digits, '_', '.' and '$' around one slash, then requires
     * ComponentName to parse it.
     */
    private static boolean isSettingComponent(String value) {
        return value != null
                && value.matches("[a-zA-Z0-9_.$]+/[a-zA-Z0-9_.$]+")
                && isValidComponent(value);
    }

    /**
     * Follows the shell convention of 126 for found but not executable and 127 for not found. The
     * output must also carry the matching message, so other failures with those codes are not
     * treated as a missing binary.
     */
    private static boolean isSettingsUnavailable(CommandResult result) {
        return (result.exitCode == 126
                && (containsIgnoreCase(result.output, "permission denied")
                || containsIgnoreCase(result.output, "can't execute")))
                || (result.exitCode == 127
                && containsIgnoreCase(result.output, "not found"));
    }

    /**
     * Matches start failures whose IOException message holds error=2 or error=13, as in "error=2,
     * No such file". The \D|$ guard keeps "error=20" or "error=130" from matching.
     */
    private static boolean isSettingsStartUnavailable(
            CapabilityException error) {
        if (!"COMMAND_START_FAILED".equals(error.errorCode)) {
            return false;
        }
        Throwable cause = error.getCause();
        return cause instanceof IOException
                && Pattern.compile("\\berror=(?:2|13)(?:\\D|$)")
                .matcher(safe(cause.getMessage()))
                .find();
    }

    /**
     * The interrupt flag is checked as well. Once the thread is interrupted, every fallback stops,
     * even for errors whose code does not mention interruption.
     */
    private static boolean isTerminalCommandFailure(
            CapabilityException error) {
        return Thread.currentThread().isInterrupted()
                || error.errorCode.contains("TIMEOUT")
                || error.errorCode.contains("INTERRUPTED");
    }

    /**
     * The fallback error becomes the cause and the primary one is attached as suppressed, so both
     * stack traces survive. The message lists both codes.
     */
    private static CapabilityException combinedFailure(
            String defaultCode,
            String operation,
            CapabilityException primary,
            CapabilityException fallback) {
        CapabilityException combined = new CapabilityException(
                defaultCode,
                "key=" + operation + " 首选路径="
                        + primary.errorCode + ": " + primary.getMessage()
                        + " 备用路径=" + fallback.errorCode + ": "
                        + fallback.getMessage(),
                fallback);
        combined.addSuppressed(primary);
        return combined;
    }

    /**
     * Only the exit code is checked. Whatever was printed is used just for the failure message.
     */
    private void runChecked(String errorCode, String... command) throws CapabilityException {
        CommandResult result = run(command);
        if (result.exitCode != 0) {
            throw new CapabilityException(errorCode, summarize(result.output, result.exitCode));
        }
    }

    /**
     * Uses isInterrupted, which leaves the flag set, so once interrupted every later command on
     * this thread fails here.
     */
    private CommandResult run(String... command) throws CapabilityException {
        if (Thread.currentThread().isInterrupted()) {
            throw new CapabilityException("COMMAND_INTERRUPTED", "系统命令执行前已被中断");
        }
        return commandRunner.run(command);
    }

    /**
     * stderr is merged into stdout. The output is drained on a pooled thread while this thread
     * waits, so a chatty process cannot block on a full pipe. Timeouts and interrupts destroy the
     * process and cancel the reader, and an interrupt restores the thread's flag. The output is
     * decoded as UTF-8 and trimmed.
     */
    private CommandResult executeCommand(String[] command)
            throws CapabilityException {
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
        } catch (Exception error) {
            throw new CapabilityException("COMMAND_START_FAILED", safe(error.getMessage()), error);
        }
        Future<byte[]> outputFuture =
                processExecutor.submit(() -> readProcessBytes(process));
        try {
            if (!ProcessCompat.waitFor(
                    process, COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                ProcessCompat.destroyProcess(
                        process, TAG, "cursor_capability_command_timeout");
                outputFuture.cancel(true);
                throw new CapabilityException("COMMAND_TIMEOUT", "系统命令执行超时");
            }
            // The process has exited, but the reader may still be finishing. It gets one more
            // second before the call is reported as COMMAND_TIMEOUT.
            byte[] output = outputFuture.get(1L, TimeUnit.SECONDS);
            return new CommandResult(
                    process.exitValue(), new String(output, StandardCharsets.UTF_8).trim());
        } catch (CapabilityException error) {
            throw error;
        } catch (InterruptedException error) {
            ProcessCompat.destroyProcess(
                    process, TAG, "cursor_capability_command_interrupted");
            outputFuture.cancel(true);
            Thread.currentThread().interrupt();
            throw new CapabilityException("COMMAND_INTERRUPTED", "系统命令执行被中断", error);
        } catch (TimeoutException error) {
            ProcessCompat.destroyProcess(
                    process, TAG, "cursor_capability_output_timeout");
            outputFuture.cancel(true);
            throw new CapabilityException("COMMAND_TIMEOUT", "读取系统命令输出超时", error);
        } catch (Exception error) {
            outputFuture.cancel(true);
            ProcessCompat.destroyProcess(
                    process, TAG, "cursor_capability_command_failed");
            throw new CapabilityException("COMMAND_FAILED", safe(error.getMessage()), error);
        }
    }

    private static Thread createCommandThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "CursorCapabilityCommand");
        // Daemon threads keep idle pool threads from holding the process alive.
        thread.setDaemon(true);
        return thread;
    }

    private static byte[] readProcessBytes(Process process)
            throws IOException {
        return readLimited(process.getInputStream(), MAX_OUTPUT_BYTES);
    }

    // Keeps at most limit bytes but drains the stream to its end
    private static byte[] readLimited(InputStream input, int limit)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read < 0) {
                return output.toByteArray();
            }
            // read returns 0 only for an empty buffer here, so the loop simply asks again.
            if (read == 0) {
                continue;
            }
            // With limit 262144, if total is already 262000 and 1024 bytes arrive, 144 are kept.
            // After that 0 are kept, but reading continues to the end of the stream.
            int accepted = Math.min(read, Math.max(0, limit - total));
            if (accepted > 0) {
                output.write(buffer, 0, accepted);
            }
            total += read;
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this pool exists even though
     * it is declared below the code that uses it. The cached pool reuses threads between commands.
     */
    private final ExecutorService processExecutor =
            Executors.newCachedThreadPool(
                    CursorCapabilityController::createCommandThread);

    private final AtomicBoolean settingsFallbackLogged =
            new AtomicBoolean();

    /**
     * Entries are compared as ComponentName, so equivalent spellings match and unparsable entries
     * are skipped. An unparsable target matches nothing.
     */
    private static boolean containsComponent(Set<String> services, String target) {
        ComponentName targetName = ComponentName.unflattenFromString(target);
        for (String service : services) {
            if (targetName != null && targetName.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates over a copy so entries can be removed safely. Every entry equivalent to the target
     * is removed, not just the first one.
     */
    private static void removeComponent(Set<String> services, String target) {
        ComponentName targetName = ComponentName.unflattenFromString(target);
        for (String service : new ArrayList<>(services)) {
            if (targetName != null && targetName.equals(ComponentName.unflattenFromString(service))) {
                services.remove(service);
            }
        }
    }

    /**
     * Accepts either the "permission: granted=true" line format anywhere in the dump or a name
     * under a "grantedPermissions:" header. That section ends at the first non-blank line that
     * does not start with android.permission.
     */
    private static boolean isPermissionGrantedInPackageDump(String value, String permissionName) {
        if (value == null || permissionName == null || permissionName.isEmpty()) {
            return false;
        }
        if (value.contains(permissionName + ": granted=true")) {
            return true;
        }

        String[] lines = value.split("\\r?\\n");
        boolean insidePermissionSection = false;
        String key = "grantedPermissions:";
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (key.equals(line)) {
                insidePermissionSection = true;
                continue;
            }
            if (insidePermissionSection) {
                if (permissionName.equals(line)) {
                    return true;
                }
                if (!line.isEmpty() && !line.startsWith("android.permission.")) {
                    insidePermissionSection = false;
                }
            }
        }
        return false;
    }

    /**
     * Inverse of readEnabledAccessibilityServices. An empty set yields "", which
     * validateSecureValue accepts for the services key.
     */
    private static String joinServices(Set<String> services) {
        StringBuilder builder = new StringBuilder();
        for (String service : services) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(service);
        }
        return builder.toString();
    }

    /**
     * Locale.ROOT keeps case folding independent of the device language, for example the Turkish
     * dotted and dotless i.
     */
    private static boolean containsIgnoreCase(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Line breaks are flattened and the text is cut to 400 characters. Empty output becomes
     * "exitCode=N", so the message always carries some detail.
     */
    private static String summarize(String output, int exitCode) {
        String value = safe(output).replace('\r', ' ').replace('\n', ' ').trim();
        if (value.length() > 400) {
            value = value.substring(0, 400);
        }
        return value.isEmpty() ? "exitCode=" + exitCode : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // At call sites T is inferred as RuntimeException, and the erased cast does nothing at run
        // time. The declared return type lets callers write "throw sneakyThrow(e)", so the
        // compiler treats that branch as ending.
        throw (T) error;
    }
}
