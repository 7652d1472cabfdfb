package app.home;

/** 一个 HOME 候选 Launcher 组件（包名、完整 Activity 类名、标签、系统/启用标志）。 */
public final class HomeCandidate {
    public final boolean systemApp;
    public final boolean enabled;
    public final String packageName;
    public final String activityName;
    public final String label;

    public HomeCandidate(boolean systemApp, boolean enabled, String packageName, String activityName, String label) {
        this.systemApp = systemApp;
        this.enabled = enabled;
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
    }

    /** 同一组件：包名与完整 Activity 类名都相同 */
    public boolean matches(String packageName, String activityName) {
        return this.packageName.equals(packageName) && this.activityName.equals(activityName);
    }

    /** 合并去重用的键 */
    public String key() {
        return packageName + "/" + activityName;
    }

    /** 日志用描述 */
    public String describe() {
        return packageName + "/" + activityName + " label=" + label
                + " system=" + systemApp + " enabled=" + enabled;
    }
}
