package app.home;

import app.net.ScrcpyUtils;

import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 桌面前台接管（hijack）的运行态：目标桌面、轮询线程，以及把系统桌面拉回目标桌面的前台检查。 */
public final class HijackState {
    public static final HijackState instance = new HijackState();

    /** dumpsys activity 中前台 Activity 行里的 包名/类名 */
    public static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile("(?:mResumedActivity|topResumedActivity|ResumedActivity)\\S*\\s*[:=].*?([A-Za-z0-9_.]+)/([A-Za-z0-9_.$]+)");

    public final Object lock = new Object();
    public volatile String packageName;
    public volatile String activityName;
    public volatile boolean enabled;
    public volatile ExecutorService executor;
    public volatile int count;
    public volatile String lastForeground;

    private HijackState() {
    }

    /** 停止接管并关闭轮询线程 */
    public void stopHijack(String reason) {
        ExecutorService old;
        synchronized (lock) {
            boolean wasEnabled = enabled;
            enabled = false;
            old = executor;
            executor = null;
            if (!wasEnabled && old == null) {
                return;
            }
        }
        if (old != null) {
            old.shutdownNow();
        }
        Logger.info("HomeHijack 已停止 reason=" + reason + " count=" + count);
    }

    /** 前台是其他 HOME 桌面时拉起目标桌面 */
    public void checkForeground(String reason) {
        String pkg;
        String act;
        synchronized (lock) {
            if (!enabled) {
                return;
            }
            pkg = packageName;
            act = activityName;
        }
        if (pkg == null || act == null) {
            return;
        }
        String foreground = readForeground();
        if (foreground == null) {
            return;
        }
        lastForeground = foreground;
        String fgPkg = foreground.substring(0, foreground.indexOf('/'));
        if (fgPkg.equals(pkg) || !ScrcpyUtils.listHomePackages().contains(fgPkg)) {
            return;
        }
        try {
            String out = Command.execReadCombinedOutput(new String[]{"am", "start", "-n", pkg + "/" + act});
            count++;
            Logger.info("HomeHijack 拉回目标桌面 reason=" + reason + " from=" + foreground
                    + " to=" + pkg + "/" + act + " count=" + count + " out=" + (out == null ? "" : out.trim()));
        } catch (Exception e) {
            Logger.warn("HomeHijack 拉起目标桌面失败: " + e.getMessage());
        }
    }

    /** 当前前台 Activity（包名/类名），无法读取时为 null */
    private static String readForeground() {
        String out;
        try {
            out = Command.execReadCombinedOutput(new String[]{"dumpsys", "activity", "activities"});
        } catch (Exception e) {
            Logger.debug("HomeHijack dumpsys activity 失败: " + e.getMessage());
            return null;
        }
        if (out == null) {
            return null;
        }
        for (String line : out.split("\n")) {
            Matcher m = PLACEHOLDER_PATTERN.matcher(line);
            if (m.find()) {
                String cls = m.group(2);
                if (cls.startsWith(".")) {
                    cls = m.group(1) + cls;
                }
                return m.group(1) + "/" + cls;
            }
        }
        return null;
    }
}
