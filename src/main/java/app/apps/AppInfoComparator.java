package app.apps;

import com.valvivik.scrcpy.protocol.AppInfo;

import java.util.Comparator;

/**
 * 应用信息比较器，用于按名称排序，将非系统应用排在前面。
 */
public final class AppInfoComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        AppInfo a = (AppInfo) lhs;
        AppInfo b = (AppInfo) rhs;

        // 非系统应用优先排列
        if (a.systemApp != b.systemApp) {
            // Non-system apps always sort before system apps, whatever their names.
            return a.systemApp ? 1 : -1;
        }

        // 同为系统应用或同为非系统应用，按名称忽略大小写排序
        if (a.appName == null && b.appName == null) return 0;
        // Apps with a null name sort last within their group.
        if (a.appName == null) return 1;
        if (b.appName == null) return -1;

        return a.appName.compareToIgnoreCase(b.appName);
    }
}
