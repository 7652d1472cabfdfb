package com.valvivik.scrcpy.util;

/** 安装前的闸门：上次安装校验修复中断时先恢复系统安装设置，失败则拒绝安装。 */
public final class PackageInstallerRecoveryGate {

    private static final PackageInstallerRecoveryGate INSTANCE = new PackageInstallerRecoveryGate();

    private volatile String failureMessage = "";

    private PackageInstallerRecoveryGate() {
    }

    public static PackageInstallerRecoveryGate getInstance() {
        return INSTANCE;
    }

    public boolean ensureRecovered(String reason) {
        ApkInstallVerificationRepair.RecoveryResult result = PmInstallUtils.recoverPendingPackageInstaller(
                (event, status, errorCode) -> Logger.info("PackageInstallerRecoveryGate reason=" + reason
                        + " event=" + event + " status=" + status + " errorCode=" + errorCode));
        if (!result.success) {
            failureMessage = result.message;
            Logger.warn("PackageInstallerRecoveryGate 恢复失败 reason=" + reason + ": " + result.message);
            return false;
        }
        failureMessage = "";
        return true;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
