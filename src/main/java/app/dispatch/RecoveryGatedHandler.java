package app.dispatch;

import com.valvivik.scrcpy.util.PackageInstallerRecoveryGate;

/**
 * Lets a message through only after the package installer has recovered for msg.type; otherwise it
 * replies with an error.
 */
public final class RecoveryGatedHandler implements MessageHandler {

    public final MessageHandler delegate;

    public RecoveryGatedHandler(MessageHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handle(MessageContext msg) {
        PackageInstallerRecoveryGate recoveryGate = PackageInstallerRecoveryGate.getInstance();
        if (!recoveryGate.ensureRecovered(msg.type)) {
            msg.replyError("PACKAGE_INSTALLER_RECOVERY_FAILED", "系统安装器恢复失败: " + recoveryGate.getFailureMessage());
        } else {
            this.delegate.handle(msg);
        }
    }
}
