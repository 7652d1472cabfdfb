package app.home;

/** 当前生效的默认桌面及其解析来源；resolved=false 表示无法解析。 */
public final class CurrentHome {
    public final String packageName;
    public final String activityName;
    public final String label;
    public final boolean systemApp;
    public final String source;
    public final boolean resolved;

    public CurrentHome(String packageName, String activityName, String label, boolean systemApp,
                       String source, boolean resolved) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.systemApp = systemApp;
        this.source = source;
        this.resolved = resolved;
    }
}
