package app.oci;

/** 安装工作线程的任务：在 OCI 安装会话上执行一次 namespace/name:tag 的安装。 */
public final class OciInstallTask implements Runnable {
    public final OciApkInstaller installer;
    public final String reference;
    public final String tag;
    public final String namespace;
    public final String name;
    public final OperationCallback callback;

    public OciInstallTask(OciApkInstaller installer, String reference, String tag,
                          String namespace, String name, OperationCallback callback) {
        this.installer = installer;
        this.reference = reference;
        this.tag = tag;
        this.namespace = namespace;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void run() {
        installer.runInstall(reference, tag, namespace, name, callback);
    }
}
