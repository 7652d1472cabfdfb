/*
 * Runs startup cleanup of the device owner compat artifacts under ServerUninstallLock: it removes
 * a legacy pre-pushed file and extracted files, and uninstalls the compat package. The cleanup is
 * skipped when another holder owns the lock or the embedded resource is invalid.
 * scheduleStartupCleanup runs it on a daemon thread, while runStartupCleanup runs it on the
 * caller's thread.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import app.util.GatewayUtils;

public final class DeviceOwnerCompatMaintenance {
  private static final String TAG =
      "DeviceOwnerCompatMaintenance";

  private DeviceOwnerCompatMaintenance() {
  }

  public static void scheduleStartupCleanup() {
    Thread thread = new Thread(
        new Runnable() {
          @Override public void run() {
            runStartupCleanup();
          }
        }, "DeviceOwnerCompat-StartupCleanup");
    // As a daemon thread it does not keep the process alive if cleanup is still running at exit.
    thread.setDaemon(true);
    thread.start();
  }

  public static void runStartupCleanup() {
    cleanup();
  }

  private static void cleanup() {
    ServerUninstallLock lock = ServerUninstallLock.tryAcquire(
        "compat-startup-" + android.os.Process.myPid());
    if (!lock.isOwned()) {
      GatewayUtils.logWarn(new StringBuilder(TAG
          + " 跳过启动清理：Device Owner 事务正在执行 activeRequestId="),
          lock.activeRequestId());
      return;
    }
    try {
      if (!EmbeddedDeviceOwnerCompatApk.hasValidEmbeddedResource()) {
        // 内嵌资源无效时不做任何清理。
        Logger.warn(TAG + " 跳过启动清理：full JAR 内嵌资源无效");
        return;
      }
      boolean legacyOk = EmbeddedDeviceOwnerCompatApk
          .cleanupLegacyPrePushedFile();
      // All three steps run whatever the earlier ones return; their outcomes only decide which log
      // line is written.
      boolean stagingOk = EmbeddedDeviceOwnerCompatApk.cleanupExtractedFiles();
      CursorUninstallController.OperationResult pkg =
          new CursorUninstallController().cleanupCompatPackage();
      if (legacyOk && stagingOk && pkg.success) {
        Logger.info(TAG + " 启动清理完成: package=" + pkg.status);
      } else {
        Logger.warn(TAG + " 启动清理未完全完成: legacy=" + legacyOk
            + " staging=" + stagingOk + " package=" + pkg.status
            + " code=" + pkg.errorCode);
      }
    } finally {
      // Releases the lock on every path after it was acquired, including the early return for an
      // invalid resource.
      lock.close();
    }
  }
}
