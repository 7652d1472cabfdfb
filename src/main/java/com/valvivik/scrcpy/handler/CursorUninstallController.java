/*
 * Detects and removes the compat package and the Cursor app, clears Cursor's active device admin,
 * and can upgrade Cursor from a supplied APK, using shell commands and package manager lookups.
 * Each public operation records a start time and returns a success result straight away when there
 * is nothing to do. Otherwise it runs a command and then checks the device state again, and that
 * check, not the command's output, decides the OperationResult. The detection probes treat
 * unexpected errors as "still installed" or "still admin", so work is attempted rather than
 * skipped, and the later check reports any failure.
 */
package com.valvivik.scrcpy.handler;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.PmInstallUtils;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.IOException;

final class CursorUninstallController {
  /**
   * Every shell command gets a 12 000 ms timeout and at most 64 KiB of combined output.
   */
  private static final long COMMAND_TIMEOUT_MS = 12_000L;
  private static final int MAX_OUTPUT_BYTES = 64 * 1024;

  public CursorUninstallController() {
  }

  /**
   * On success errorCode is empty, and on failure status is "FAILED". The detail is always passed
   * through safe, and durationMs runs from the caller's startedAt to the moment the result is
   * built.
   */
  public static final class OperationResult {
    final boolean success;
    final String status;
    final String errorCode;
    final String detail;
    final long durationMs;

    public OperationResult(boolean success, String status, String errorCode,
                    String detail, long durationMs) {
      this.success = success;
      this.status = status;
      this.errorCode = errorCode;
      this.detail = detail;
      this.durationMs = durationMs;
    }
  }

  /**
   * All shell calls go through this method so they share the same timeout and output cap.
   */
  private static String command(String... args)
      throws IOException, InterruptedException {
    return Command.execReadCombinedOutput(COMMAND_TIMEOUT_MS,
        MAX_OUTPUT_BYTES, args);
  }

  private static OperationResult failed(String errorCode, String detail,
                                        long startedAt) {
    return new OperationResult(false, "FAILED", errorCode, safe(detail),
        System.currentTimeMillis() - startedAt);
  }

  private static OperationResult ok(String status, String detail,
                                    long startedAt) {
    return new OperationResult(true, status, "", safe(detail),
        System.currentTimeMillis() - startedAt);
  }

  /**
   * Flattens text to one line and caps it at 400 characters: null becomes "", and a 500-character
   * message keeps its first 400 characters after trimming.
   */
  private static String safe(String value) {
    if (value == null) return "";
    String result = value.replace('\r', ' ').replace('\n', ' ').trim();
    return result.length() > 400 ? result.substring(0, 400) : result;
  }

  /**
   * Can be called repeatedly: when the package is already gone it returns NOT_PRESENT without
   * running pm.
   */
  public OperationResult cleanupCompatPackage() {
    long startedAt = System.currentTimeMillis();
    if (!isCompatInstalled()) {
      return ok("NOT_PRESENT", "兼容包已不存在", startedAt);
    }
    try {
      String output = command("pm", "uninstall",
          "com.lanviza.valvivik.deviceownercompat");
      // pm output is not parsed; the package lookup is repeated, and the result counts as success
      // only if the package is now absent.
      if (isCompatInstalled()) {
        return failed("COMPAT_UNINSTALL_FAILED", output, startedAt);
      }
      return ok("UNINSTALLED", output, startedAt);
    } catch (Throwable t) {
      return failed("COMPAT_UNINSTALL_FAILED", t.getMessage(), startedAt);
    }
  }

  public OperationResult clearActiveAdmin() {
    long startedAt = System.currentTimeMillis();
    if (!isCursorInstalled()) {
      return ok("NOT_PRESENT", "Cursor 未安装", startedAt);
    }
    if (!isCursorActiveAdmin()) {
      return ok("ALREADY_DISABLED", "Cursor 不是 Active Admin",
          startedAt);
    }
    try {
      // Asks Cursor's content provider, as user 0, to clear its own device admin; the command
      // output is kept only as the result's detail.
      String output = command("content", "call", "--user", "0", "--uri",
          "content://com.lanviza.valvivik.cursor.device-owner-control",
          "--method",
          "clear_device_admin");
      // 轮询等待 Active Admin 被移除，最多 16 次，每次间隔 250ms。
      for (int i = 0;
           i < 16
               && isCursorActiveAdmin(); i++) {
        Thread.sleep(250L);
      }
      // After the loop the state is checked once more, so the result reflects the last dumpsys
      // call. In the worst case this adds about 4 s of sleeps on top of the dumpsys calls.
      if (isCursorActiveAdmin()) {
        return failed("ACTIVE_ADMIN_CLEAR_FAILED", output, startedAt);
      }
      return ok("CLEARED", output, startedAt);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again so callers higher up can still see the interruption after it
      // is turned into a result.
      Thread.currentThread().interrupt();
      return failed("COMMAND_INTERRUPTED", "清理 Active Admin 被中断",
          startedAt);
    } catch (Throwable t) {
      return failed("ACTIVE_ADMIN_CLEAR_FAILED", t.getMessage(), startedAt);
    }
  }

  /**
   * Only NameNotFoundException means absent. Any other error counts as installed, so cleanup tries
   * to uninstall instead of reporting NOT_PRESENT.
   */
  public boolean isCompatInstalled() {
    try {
      FakeContext.get().getPackageManager().getPackageInfo(
          "com.lanviza.valvivik.deviceownercompat", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    } catch (Throwable t) {
      return true;
    }
  }

  public boolean isCursorActiveAdmin() {
    try {
      String output = command("dumpsys", "device_policy");
      // A plain substring match on the admin receiver's component name anywhere in the dumpsys
      // output.
      return output.contains(
          "com.lanviza.valvivik.cursor/.CursorDeviceAdminReceiver");
    } catch (Throwable t) {
      // 无法读取 DPM 时按仍是 Active Admin 处理。
      return true;
    }
  }

  public boolean isCursorInstalled() {
    try {
      FakeContext.get().getPackageManager().getPackageInfo(
          "com.lanviza.valvivik.cursor", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    } catch (Throwable t) {
      // When the PackageManager lookup fails unexpectedly, falls back to pm path. If that also
      // fails, the package is assumed to be installed.
      try {
        return command("pm", "path", "com.lanviza.valvivik.cursor")
            .contains("package:");
      } catch (Throwable ignored) {
        return true;
      }
    }
  }

  public OperationResult prepareCursorControl() {
    long startedAt = System.currentTimeMillis();
    if (!isCursorInstalled()) {
      return ok("NOT_PRESENT", "Cursor 未安装", startedAt);
    }
    File upgrade = new File(RuntimePaths.get().getServerUninstallCursorApk());
    // A missing or zero-length upgrade APK is not an error: the installed Cursor is reused.
    if (!upgrade.isFile() || upgrade.length() <= 0L) {
      return ok("ALREADY_READY", "未提供覆盖包，复用已安装 Cursor",
          startedAt);
    }
    try {
      // Validation errors leave through ValidationException, and its code becomes the result's
      // errorCode.
      PackageInfo expected =
          CursorPackageValidator.validate(upgrade, "", "");
      PackageInfo cursor = FakeContext.get().getPackageManager()
          .getPackageInfo("com.lanviza.valvivik.cursor", 0);
      // Installs only when the installed version is lower. For example, installed 5 and APK 7
      // leads to an install, while installed 7 and APK 7 returns ALREADY_READY.
      if (cursor.versionCode >= expected.versionCode) {
        return ok("ALREADY_READY", "Cursor 控制入口版本已满足", startedAt);
      }
      PmInstallUtils.InstallResult result =
          PmInstallUtils.installApk(upgrade.getAbsolutePath(), false);
      // Fails if pm reports failure, or if the package is missing after the install.
      if (!result.success || !isCursorInstalled()) {
        return failed("CURSOR_CONTROL_UPGRADE_FAILED",
            safe(result.output), startedAt);
      }
      return ok("UPGRADED", "Cursor 控制入口已兼容升级", startedAt);
    } catch (CursorPackageValidator.ValidationException e) {
      return failed(e.code, e.getMessage(), startedAt);
    } catch (Throwable t) {
      return failed("CURSOR_CONTROL_PREPARE_FAILED", t.getMessage(),
          startedAt);
    }
  }

  public OperationResult uninstallCursor() {
    long startedAt = System.currentTimeMillis();
    // This reports NOT_INSTALLED, where the other operations report NOT_PRESENT.
    if (!isCursorInstalled()) {
      return ok("NOT_INSTALLED", "Cursor 已不存在", startedAt);
    }
    try {
      String output = command("pm", "uninstall",
          "com.lanviza.valvivik.cursor");
      if (isCursorInstalled()) {
        return failed("CURSOR_UNINSTALL_FAILED", output, startedAt);
      }
      return ok("UNINSTALLED", output, startedAt);
    } catch (Throwable t) {
      return failed("CURSOR_UNINSTALL_FAILED", t.getMessage(), startedAt);
    }
  }
}
