/*
 * Orders three kinds of list entries with one Comparator, chosen by the type given at
 * construction: 0 compares app infos, 1 compares home candidates against the context's current
 * home, and any other value compares storage roots. The context object is only read for type 1.
 * Both arguments must be of the type that matches the type value, or the cast throws
 * ClassCastException.
 */
package app.listing;

import com.valvivik.scrcpy.protocol.AppInfo;

import java.util.Comparator;

import app.home.CurrentHome;
import app.home.HomeCandidate;
import storage.StorageRoot;

/**
 * 按 type 分派的排序比较器：应用信息、桌面候选项与存储根目录。
 */
public final class AppSortComparator implements Comparator {

    public final int type;
    public final Object context;

    public AppSortComparator(Object context, int type) {
        this.type = type;
        this.context = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        switch (type) {
            case 0: return compareAppInfo((AppInfo) a, (AppInfo) b);
            case 1: return compareHomeCandidate((HomeCandidate) a, (HomeCandidate) b, (CurrentHome) context);
            default: return compareStorageRoot((StorageRoot) a, (StorageRoot) b);
        }
    }

    /**
     * Non-system apps sort before system apps. Within each group, names compare case-insensitively
     * and a null name sorts after any non-null one, so system "A", user null and user "b" order as
     * user "b", user null, system "A".
     */
    private static int compareAppInfo(AppInfo a, AppInfo b) {
        if (a.systemApp != b.systemApp) return a.systemApp ? 1 : -1;
        String na = a.appName;
        String nb = b.appName;
        if (na == null && nb == null) return 0;
        if (na == null) return 1;
        if (nb == null) return -1;
        return na.compareToIgnoreCase(nb);
    }

    /**
     * A candidate counts as matching only when home is non-null and resolved. An unresolved home
     * leaves the order to the system flag and the label alone.
     */
    private static int compareHomeCandidate(HomeCandidate a, HomeCandidate b, CurrentHome home) {
        // 1) home 匹配优先
        boolean aMatch = (home != null && home.resolved && matchesIdentity(a, home.packageName, home.activityName));
        boolean bMatch = (home != null && home.resolved && matchesIdentity(b, home.packageName, home.activityName));
        if (aMatch != bMatch) return aMatch ? -1 : 1;
        // 2) systemApp 为 false 者在前
        if (a.systemApp != b.systemApp) return a.systemApp ? 1 : -1;
        // 3) 名称字典序
        return a.label.compareToIgnoreCase(b.label);
    }

    private static boolean matchesIdentity(HomeCandidate a, String packageName, String activityName) {
        return a.matches(packageName, activityName);
    }

    /**
     * Both display names are lowercased before a plain compareTo, so "Downloads" and "downloads"
     * compare equal.
     */
    private static int compareStorageRoot(StorageRoot a, StorageRoot b) {
        return a.displayName.toLowerCase().compareTo(b.displayName.toLowerCase());
    }
}
