package app.oci;

/** OCI 安装过程的事件回调：进度、降级确认、成功与失败。 */
public interface OperationCallback {
    void onProgress(String name, String tag, String stage, int progress);

    void onProgressWithPackage(String name, String tag, String stage, int progress, String packageName);

    void onConfirmRequired(String name, String tag, String packageName,
                           int apkVersionCode, String apkVersionName,
                           int installedVersionCode, String installedVersionName,
                           String action);

    void onSuccess(String name, String tag, String packageName);

    void onError(String name, String tag, String errorCode, String message);

    void onErrorWithPackage(String name, String tag, String errorCode, String message, String packageName);
}
