package com.valvivik.scrcpy.handler;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.home.CurrentHome;
import app.home.HijackState;
import app.home.HomeCandidate;
import app.listing.AppSortComparator;
import app.net.ScrcpyUtils;
import app.util.GatewayUtils;
import archive.zip.NamedThreadFactory;

import com.valvivik.scrcpy.bluetoothmouse.ProfileHelpers;
import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桌面（HOME Launcher）相关消息处理器.
 *
 * <p>支持列举 HOME 候选、查询当前默认桌面、设置默认桌面（silent / picker / hijack）
 * 以及前台接管的停止与状态查询。
 *
 * <p>所有响应 {@code data} 字段遵循 JSON camelCase 约定。
 */
public class HomeLauncherHandler implements MessageHandler {
    private static final String TAG = "HomeLauncherHandler";

    private static final String MODE_SILENT = "silent";
    private static final String MODE_PICKER = "picker";
    private static final String MODE_HIJACK = "hijack";

    /** 已探测过的命令能力（缓存） */
    private static volatile Boolean setHomeActivitySupported = null;
    private static volatile String roleSetCommand = null;
    private static volatile Boolean clearPreferredByPackageSupported = null;
    private static final Object CAPABILITY_LOCK = new Object();

    /** 最近一次 trySetHome 成功所用的策略 */
    private volatile String lastStrategy = "";
    /** 最近一次 addPreferredActivity 后偏好是否已写入 */
    private volatile boolean lastPreferredWritten = false;

    /** picker 拉起结果 */
    public static final class PickerLaunch {
        /**
         * strategy is "" when nothing was launched.
         */
        final boolean launched;
        final String strategy;

        public PickerLaunch(boolean launched, String strategy) {
            this.launched = launched;
            this.strategy = strategy;
        }
    }

    @Override
    public void handle(MessageContext context) {
        String type = context.type;
        Logger.info("HomeLauncherHandler 处理 " + type);
        try {
            switch (type) {
                case "listHomeLaunchers":
                    handleList(context);
                    break;
                case "getDefaultHome":
                    handleGetDefault(context);
                    break;
                case "setDefaultHome":
                    handleSetDefault(context);
                    break;
                case "stopHomeHijack":
                    handleStopHijack(context);
                    break;
                case "getHomeHijackStatus":
                    handleGetHijackStatus(context);
                    break;
                default:
                    context.replyError("INVALID_PARAM", "未知类型: " + type);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a handler is reported as UNKNOWN_ERROR with the type in the
            // message.
            Logger.error("HomeLauncherHandler " + type + " 失败: " + e.getMessage(), e);
            GatewayUtils.reportError(e, new StringBuilder(type + " 失败: "), context, "UNKNOWN_ERROR");
        }
    }

    /* ===== 各 type 实现 ===== */

    /**
     * listHomeLaunchers：返回候选 Launcher 列表与当前生效默认桌面，
     * 兼返回前台接管运行态字段。
     */
    private void handleList(MessageContext ctx) throws JSONException {
        CurrentHome current = ScrcpyUtils.resolveDefaultHome();
        ArrayList<HomeCandidate> launchers = ScrcpyUtils.listHomeLaunchers();
        Collections.sort(launchers, new AppSortComparator(current, 1));

        JSONArray launchersArr = new JSONArray();
        for (HomeCandidate c : launchers) {
            JSONObject item = new JSONObject();
            item.put("packageName", c.packageName);
            item.put("activityName", c.activityName);
            item.put("label", c.label);
            item.put("systemApp", c.systemApp);
            item.put("enabled", c.enabled);
            // isCurrent is false for every item when the current home could not be resolved.
            item.put("isCurrent", current.resolved && c.matches(current.packageName, current.activityName));
            launchersArr.put(item);
        }

        JSONObject data = new JSONObject();
        data.put("launchers", launchersArr);
        data.put("current", currentToJson(current));
        putHijackStatus(data);
        logDeviceMeta("listHomeLaunchers count=" + launchers.size() + " current=" + (current.resolved ? current.packageName : "none"));
        ctx.replySuccess(data);
    }

    /**
     * getDefaultHome：仅返回当前生效默认桌面。
     */
    private void handleGetDefault(MessageContext ctx) throws JSONException {
        CurrentHome current = ScrcpyUtils.resolveDefaultHome();
        JSONObject data = currentToJson(current);
        if (!current.resolved) {
            data.put("message", "无法解析当前默认桌面");
        }
        putHijackStatus(data);
        ctx.replySuccess(data);
    }

    /**
     * setDefaultHome：silent / picker / hijack。
     *
     * <p>缺省为 silent。
     */
    private void handleSetDefault(MessageContext ctx) throws JSONException {
        JSONObject req = ctx.request;
        // The default applies only when the key is absent. An explicit empty or unknown mode falls
        // through to the INVALID_PARAM reply below.
        String mode = req.optString("mode", MODE_SILENT).trim();

        if (MODE_PICKER.equals(mode)) {
            handlePicker(ctx);
            return;
        }
        if (MODE_HIJACK.equals(mode)) {
            handleStartHijack(ctx);
            return;
        }
        if (!MODE_SILENT.equals(mode)) {
            ctx.replyError("INVALID_PARAM", "mode 仅支持 silent / picker / hijack");
            return;
        }

        // ----- silent -----
        String packageName = req.optString("packageName", "").trim();
        String activityName = req.optString("activityName", "").trim();

        if (packageName.isEmpty() || activityName.isEmpty()) {
            ctx.replyError("INVALID_PARAM", "packageName / activityName 不能为空");
            return;
        }

        // Lookup uses the normalized name. From here on, the candidate's own activityName is used,
        // not the request value.
        String normalizedActivity = ScrcpyUtils.resolveComponentName(packageName, activityName);
        if (normalizedActivity.isEmpty()) {
            ctx.replyError("INVALID_PARAM", "activityName 非法");
            return;
        }

        HomeCandidate target = ScrcpyUtils.findLauncherByPackage(packageName, normalizedActivity);
        if (target == null) {
            ctx.replyError("NOT_HOME_CANDIDATE", "目标不是 HOME 候选组件");
            return;
        }
        if (!target.enabled) {
            ctx.replyError("COMPONENT_DISABLED", "目标组件已禁用，请先启用");
            return;
        }

        CurrentHome before = ScrcpyUtils.resolveDefaultHome();
        logDeviceMeta("setDefaultHome silent target=" + target.describe()
                + " before=" + (before.resolved ? flatLike(before) : "none"));

        if (before.resolved && target.matches(before.packageName, before.activityName)) {
            // The system default already matches, so any running foreground hijack is stopped
            // rather than left pulling the foreground.
            HijackState.instance.stopHijack("already-current");
            ctx.replySuccess(successData(target, "already-current", false));
            return;
        }

        boolean shellOk = trySetHome(target);
        // strategy stays null when no shell strategy reported success. The fallback labels
        // "verified" and "clear-preferred" below rely on that.
        String strategy = shellOk ? lastStrategy : null;
        if (verifyResolved(target)) {
            HijackState.instance.stopHijack("silent-verified");
            ctx.replySuccess(successData(target, strategy == null ? "verified" : strategy, false));
            return;
        }

        // 未生效：清除相关包的偏好后重试
        boolean cleared = false;
        for (String pkg : buildClearTargets(before, target)) {
            if (clearPreferredForPackage(pkg)) {
                cleared = true;
            }
        }
        // buildClearTargets always includes the target package, so the list is never empty and the
        // retry runs even when no clear succeeded.
        if (cleared || !buildClearTargets(before, target).isEmpty()) {
            shellOk = trySetHome(target);
            if (shellOk) {
                // If the second trySetHome fails, strategy keeps the first run's label, or stays
                // null.
                strategy = lastStrategy + "+clear-preferred";
            }
            if (verifyResolved(target)) {
                HijackState.instance.stopHijack("silent-verified-after-clear");
                ctx.replySuccess(successData(target, strategy == null ? "clear-preferred" : strategy, true));
                return;
            }
        }

        boolean pickerAvailable = probePickerAvailable();
        JSONObject data = new JSONObject();
        data.put("success", false);
        data.put("mode", MODE_SILENT);
        data.put("verified", false);
        data.put("clearedPreferred", cleared);
        data.put("preferredWritten", lastPreferredWritten);
        String errorCode = "SILENT_SET_NOT_EFFECTIVE";
        String message;
        // lastPreferredWritten reflects only the last trySetHome run. When it is true, the message
        // blames the system resolver and the error code stays SILENT_SET_NOT_EFFECTIVE regardless
        // of shellOk.
        if (lastPreferredWritten) {
            message = "已写入桌面偏好，但系统仍解析为原桌面（厂商可能锁定），可尝试系统选择器或前台接管";
        } else {
            message = shellOk
                    ? "静默设置未生效，可尝试系统选择器或前台接管"
                    : "静默设置命令失败，可尝试系统选择器或前台接管";
            // SILENT_SET_FAILED is reported only when no preference was written and no shell
            // strategy claimed success.
            errorCode = shellOk ? "SILENT_SET_NOT_EFFECTIVE" : "SILENT_SET_FAILED";
        }
        data.put("errorCode", errorCode);
        data.put("message", message);
        data.put("pickerAvailable", pickerAvailable);
        data.put("hijackAvailable", true);
        data.put("packageName", target.packageName);
        data.put("activityName", target.activityName);
        putHijackStatus(data);
        logDeviceMeta("silent failed verified=false pickerAvailable=" + pickerAvailable
                + " cleared=" + cleared + " preferredWritten=" + lastPreferredWritten
                + " errorCode=" + errorCode);
        ctx.replySuccess(data);
    }

    /**
     * setDefaultHome mode=picker：拉起系统桌面选择界面。
     */
    private void handlePicker(MessageContext ctx) throws JSONException {
        PickerLaunch launch = launchPicker();
        JSONObject data = new JSONObject();
        // success stays false even when the picker opened. The user still has to choose, and
        // nothing has been verified.
        data.put("success", false);
        data.put("mode", MODE_PICKER);
        if (launch.launched) {
            data.put("pickerLaunched", true);
            data.put("pickerStrategy", launch.strategy);
            data.put("message", "已打开系统桌面设置，请在电视上选择");
            logDeviceMeta("picker launched strategy=" + launch.strategy);
        } else {
            data.put("pickerLaunched", false);
            data.put("pickerAvailable", false);
            data.put("errorCode", "PICKER_UNAVAILABLE");
            data.put("message", "无法打开系统桌面选择器");
            logDeviceMeta("picker unavailable");
        }
        ctx.replySuccess(data);
    }

    /** 启用前台接管（hijack） */
    private void handleStartHijack(MessageContext ctx) throws JSONException {
        JSONObject req = ctx.request;
        String packageName = req.optString("packageName", "").trim();
        String activityName = req.optString("activityName", "").trim();

        if (packageName.isEmpty() || activityName.isEmpty()) {
            ctx.replyError("INVALID_PARAM", "packageName / activityName 不能为空");
            return;
        }

        String normalizedActivity = ScrcpyUtils.resolveComponentName(packageName, activityName);
        if (normalizedActivity.isEmpty()) {
            ctx.replyError("INVALID_PARAM", "activityName 非法");
            return;
        }

        HomeCandidate target = ScrcpyUtils.findLauncherByPackage(packageName, normalizedActivity);
        if (target == null) {
            ctx.replyError("NOT_HOME_CANDIDATE", "目标不是 HOME 候选组件");
            return;
        }
        if (!target.enabled) {
            ctx.replyError("COMPONENT_DISABLED", "目标组件已禁用，请先启用");
            return;
        }

        HijackState hijack = HijackState.instance;
        if (target.packageName != null && !target.packageName.isEmpty()
                && target.activityName != null && !target.activityName.isEmpty()) {
            // Target fields and the enabled flag change under hijack.lock together with the
            // executor check. This way a running poller never sees a half-updated target.
            synchronized (hijack.lock) {
                hijack.packageName = target.packageName;
                hijack.activityName = target.activityName;
                hijack.enabled = true;
                ExecutorService current = hijack.executor;
                // A live executor is reused, so a repeated start only retargets the hijack and
                // never adds a second polling thread.
                if (current == null || current.isShutdown()) {
                    // 每 500ms 检查一次前台
                    ScheduledExecutorService executor =
                            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(6));
                    hijack.executor = executor;
                    // Fixed delay: each check starts 500 ms after the previous one finishes, so
                    // slow checks never overlap.
                    executor.scheduleWithFixedDelay(() -> hijack.checkForeground("poll"), 500L, 500L, TimeUnit.MILLISECONDS);
                }
                Logger.info("HomeHijack 已启用 target=" + target.describe() + " intervalMs=500");
            }
            // One immediate check, so the first pull does not wait for the 500 ms initial delay.
            // It runs after the lock is released.
            hijack.checkForeground("start");
        } else {
            Logger.warn("HomeHijack start 忽略：目标为空");
        }
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("mode", MODE_HIJACK);
        data.put("verified", false);
        data.put("strategy", "foreground-hijack");
        data.put("hijackEnabled", true);
        data.put("hijackStarted", true);
        data.put("packageName", target.packageName);
        data.put("activityName", target.activityName);
        data.put("message", "已启用前台接管（按 Home 将拉回目标桌面）");
        putHijackStatus(data);
        logDeviceMeta("hijack start target=" + target.describe());
        ctx.replySuccess(data);
    }

    /** 停止前台接管 */
    private void handleStopHijack(MessageContext ctx) throws JSONException {
        HijackState.instance.stopHijack("client-stop");
        JSONObject data = new JSONObject();
        data.put("success", true);
        putHijackStatus(data);
        ctx.replySuccess(data);
    }

    /** 获取前台接管状态 */
    private void handleGetHijackStatus(MessageContext ctx) throws JSONException {
        JSONObject data = new JSONObject();
        putHijackStatus(data);
        ctx.replySuccess(data);
    }

    /* ===== Helper ===== */

    /**
     * 将 {@link CurrentHome} 转为响应 JSON；为 null 的字符串字段输出为空串。
     */
    private JSONObject currentToJson(CurrentHome current) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("packageName", current.packageName == null ? "" : current.packageName);
        obj.put("activityName", current.activityName == null ? "" : current.activityName);
        obj.put("label", current.label == null ? "" : current.label);
        obj.put("systemApp", current.systemApp);
        obj.put("source", current.source == null ? "" : current.source);
        obj.put("resolved", current.resolved);
        return obj;
    }

    /** silent 设置已生效时的响应 */
    private JSONObject successData(HomeCandidate target, String strategy, boolean clearedPreferred) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("mode", MODE_SILENT);
        data.put("verified", true);
        data.put("strategy", strategy);
        data.put("clearedPreferred", clearedPreferred);
        data.put("packageName", target.packageName);
        data.put("activityName", target.activityName);
        data.put("message", "已设置默认桌面");
        putHijackStatus(data);
        return data;
    }

    private static String flatLike(CurrentHome current) {
        // Used only in logs; null fields print as "null".
        return current.packageName + "/" + current.activityName;
    }

    /** 附带设备信息输出日志 */
    private void logDeviceMeta(String event) {
        Logger.info("HomeLauncherHandler " + event
                + " brand=" + Build.BRAND
                + " model=" + Build.MODEL
                + " sdk=" + Build.VERSION.SDK_INT);
    }

    /** 输出 shortcut 默认 launcher 查询结果（仅日志） */
    private void logShortcutForCompare(HomeCandidate target) {
        try {
            String out = execQuiet("sh", "-c", "cmd shortcut get-default-launcher 2>/dev/null");
            if (out != null && !out.trim().isEmpty()) {
                Logger.info("HomeLauncherHandler shortcut（仅日志）mentionsTarget="
                        + out.contains(target.packageName) + " out=" + summarize(out));
            }
        } catch (Throwable ignored) {
            // 仅日志，忽略失败
        }
    }

    private boolean isPreferredHome(HomeCandidate target) {
        try {
            if (!FakeContext.isAvailable()) {
                return false;
            }
            PackageManager pm = FakeContext.get().getPackageManager();
            if (pm == null) {
                return false;
            }
            List<IntentFilter> filters = new ArrayList<>();
            List<ComponentName> activities = new ArrayList<>();
            // The package-filtered query is tried first. Passing null then lists preferred
            // activities of all packages, in case the entry was stored under another package.
            pm.getPreferredActivities(filters, activities, target.packageName);
            if (preferredListContains(target, filters, activities)) {
                return true;
            }
            // 再查询不限包名的全部偏好
            filters.clear();
            activities.clear();
            pm.getPreferredActivities(filters, activities, null);
            return preferredListContains(target, filters, activities);
        } catch (Throwable t) {
            GatewayUtils.logWarn(t, new StringBuilder("HomeLauncherHandler getPreferredActivities 失败: "));
            return false;
        }
    }

    private boolean preferredListContains(HomeCandidate target,
                                          List<IntentFilter> filters,
                                          List<ComponentName> activities) {
        // Filters and components are parallel lists paired by index. Taking the minimum keeps a
        // length mismatch from throwing.
        int n = Math.min(filters.size(), activities.size());
        for (int i = 0; i < n; i++) {
            ComponentName cn = activities.get(i);
            IntentFilter f = filters.get(i);
            if (cn == null || f == null) {
                continue;
            }
            // Only MAIN + HOME filters count. Preferred entries for other intents that name the
            // target are ignored.
            if (!f.hasAction("android.intent.action.MAIN") || !f.hasCategory("android.intent.category.HOME")) {
                continue;
            }
            if (sameComponent(target, cn)) {
                Logger.info("HomeLauncherHandler preferred HOME 已指向 " + target.describe()
                        + " (cn=" + cn.flattenToShortString() + ")");
                return true;
            }
        }
        return false;
    }

    private void putHijackStatus(JSONObject data) throws JSONException {
        HijackState hs = HijackState.instance;
        data.put("hijackEnabled", hs.enabled);
        data.put("hijackPackageName", hs.packageName != null ? hs.packageName : "");
        data.put("hijackActivityName", hs.activityName != null ? hs.activityName : "");
        data.put("hijackCount", hs.count);
        data.put("hijackLastForeground", hs.lastForeground != null ? hs.lastForeground : "");
    }

    /* ===== Helper ===== */

    /** package + activityName 是否同一 launcher（含缩写 .Launcher / 短类名） */
    private static boolean sameComponent(HomeCandidate target, ComponentName cn) {
        if (cn == null || target == null) {
            return false;
        }
        // target.packageName and activityName are assumed non-null here; only cn and target
        // themselves are null-checked.
        if (!target.packageName.equals(cn.getPackageName())) {
            return false;
        }
        String cls = cn.getClassName();
        if (cls == null) {
            return false;
        }
        if (target.activityName.equals(cls)) {
            return true;
        }
        // Short form: cls ".Launcher" with package "com.a" is compared as "com.a.Launcher".
        if (cls.startsWith(".")) {
            return target.activityName.equals(target.packageName + cls);
        }
        // Reverse case: target "com.a.ui.Launcher" with package "com.a" matches cls
        // ".ui.Launcher".
        if (target.activityName.lastIndexOf('.') > 0
                && target.activityName.startsWith(target.packageName + ".")
                && cls.equals("." + target.activityName.substring(target.packageName.length() + 1))) {
            return true;
        }
        return false;
    }

    private boolean trySetHome(HomeCandidate target) {
        // Reset on every attempt. Callers read lastStrategy and lastPreferredWritten right after
        // this returns, so they describe only the most recent run.
        lastStrategy = "";
        lastPreferredWritten = false;
        // A：set-home-activity
        if (isSetHomeActivitySupported()) {
            String target0 = target.packageName + '/' + target.activityName;
            // execQuiet returns null only when the command call itself threw. Only then is the
            // form without --user retried; error text in the output does not trigger the retry.
            String out = execQuiet("cmd", "package", "set-home-activity", "--user", "0", target0);
            if (out == null) {
                out = execQuiet("cmd", "package", "set-home-activity", target0);
            }
            // Ambiguous or empty output is still accepted if the system already resolves HOME to
            // the target. A clear error text can still be overridden by a successful verify.
            if (looksCommandSuccess(out) || verifyResolved(target)) {
                lastStrategy = "set-home-activity";
                Logger.info("HomeLauncherHandler set-home-activity 已执行: " + target0 + " out=" + summarize(out));
                return true;
            }
            GatewayUtils.logWarn(new StringBuilder("HomeLauncherHandler set-home-activity 未确认成功: "), summarize(out));
        }

        // B：role
        String role = detectRoleCommand();
        if (role != null && !role.isEmpty()) {
            String out = null;
            if ("add-role-holder".equals(role)) {
                out = execQuiet("cmd", "role", "add-role-holder", "--user", "0", "android.app.role.HOME", target.packageName);
            } else if ("set-role-holders".equals(role)) {
                out = execQuiet("cmd", "role", "set-role-holders", "--user", "0", "android.app.role.HOME", target.packageName);
            }
            // role commands only take a package name. Verification compares package and activity,
            // so a package holding several HOME activities may still verify false here.
            if (looksCommandSuccess(out) || verifyResolved(target)) {
                lastStrategy = "role:" + role;
                Logger.info("HomeLauncherHandler role 已执行: " + role + " pkg=" + target.packageName + " out=" + summarize(out));
                return true;
            }
            GatewayUtils.logWarn(new StringBuilder("HomeLauncherHandler role 未确认成功: "), summarize(out));
        }

        // C：addPreferredActivity 兜底
        if (trySetHomeViaPreferredActivity(target)) {
            lastStrategy = "add-preferred-activity";
            Logger.info("HomeLauncherHandler addPreferredActivity 已生效: " + target.describe());
            return true;
        }
        return false;
    }

    /**
     * 用 PackageManager#addPreferredActivity 把目标设为 HOME 偏好；失败时返回 false 而非抛出。
     *
     * <p>候选集合取全部 HOME ResolveInfo；match 取目标自身的 ResolveInfo.match，
     * 未生效时回退 {@code MATCH_CATEGORY_EMPTY} 再试。
     * {@code ComponentName} 的类名从 ResolveInfo 原样取值。
     */
    private boolean trySetHomeViaPreferredActivity(HomeCandidate target) {
        try {
            if (!FakeContext.isAvailable()) {
                Logger.warn("HomeLauncherHandler addPreferredActivity 跳过: FakeContext 不可用");
                return false;
            }
            PackageManager pm = FakeContext.get().getPackageManager();
            if (pm == null) {
                return false;
            }

            // 1. 查询所有 HOME 候选
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // From M on, MATCH_ALL is added so the query returns every HOME activity. The
            // component set written with the preference is built from this list, so it should list
            // every HOME candidate, not a filtered subset.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? android.content.pm.PackageManager.MATCH_ALL | android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
                    : android.content.pm.PackageManager.MATCH_DEFAULT_ONLY;
            List<ResolveInfo> candidates = pm.queryIntentActivities(home, flags);
            if (candidates == null || candidates.isEmpty()) {
                Logger.warn("HomeLauncherHandler addPreferredActivity 无 HOME ResolveInfo");
                return false;
            }

            boolean found = false;
            // Starts at MATCH_CATEGORY_EMPTY and is replaced only by a positive match from the
            // target's own ResolveInfo, so a zero or negative match never reaches
            // addPreferredActivity.
            int bestMatch = 0x00100000;  // 默认 MATCH_CATEGORY_EMPTY
            List<ComponentName> set = new ArrayList<>();
            for (ResolveInfo ri : candidates) {
                if (ri.activityInfo != null
                        && ri.activityInfo.packageName != null
                        && ri.activityInfo.name != null) {
                    ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                    set.add(cn);
                    if (target.packageName.equals(ri.activityInfo.packageName)
                            && target.activityName.equals(ri.activityInfo.name)) {
                        found = true;
                        if (ri.match > 0) {
                            bestMatch = ri.match;
                        }
                    }
                }
            }
            if (!found || set.isEmpty()) {
                Logger.warn("HomeLauncherHandler addPreferredActivity 目标不在 ResolveInfo 集合: "
                        + target.describe());
                return false;
            }
            ComponentName[] all = set.toArray(new ComponentName[0]);

            // 2. 以目标的 match 写入 HOME|DEFAULT 偏好
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName targetCn = new ComponentName(target.packageName, target.activityName);
            // The preference is keyed by the whole candidate set plus this filter, with the target
            // as the chosen entry. The set always contains the target, because the found check
            // above returns early otherwise.
            pm.addPreferredActivity(filter, bestMatch, all, targetCn);
            // Read back through getPreferredActivities instead of trusting the call, which reports
            // nothing. The reply's preferredWritten and failure message depend on this flag.
            lastPreferredWritten = isPreferredHome(target);
            if (verifyResolved(target)) {
                return true;
            }

            // 3. 未生效则回退 MATCH_CATEGORY_EMPTY 再试
            if (bestMatch != 0x00100000) {
                pm.addPreferredActivity(filter, 0x00100000, all, targetCn);
                // The OR keeps a true result from the first write if this second read-back finds
                // nothing.
                lastPreferredWritten = isPreferredHome(target) || lastPreferredWritten;
                if (verifyResolved(target)) {
                    return true;
                }
            }
            Logger.warn("HomeLauncherHandler addPreferredActivity 已调用但 resolve 未切到目标 preferredWritten="
                    + lastPreferredWritten);
            return false;
        } catch (Throwable t) {
            GatewayUtils.logWarn(t, new StringBuilder("HomeLauncherHandler addPreferredActivity 失败: "));
            return false;
        }
    }

    /** 验证当前解析态是否已切换至目标桌面 */
    private boolean verifyResolved(HomeCandidate target) {
        CurrentHome cur = ScrcpyUtils.resolveDefaultHome();
        boolean ok = cur.resolved && target.matches(cur.packageName, cur.activityName);
        Logger.info("HomeLauncherHandler verify resolve="
                + (cur.resolved ? (cur.packageName + "/" + cur.activityName) : "none")
                + " target=" + target.describe() + " ok=" + ok);
        // Every verification also runs the shortcut query for the log, costing one extra shell
        // command per verify.
        logShortcutForCompare(target);
        return ok;
    }

    /** 构建清除候选列表：当前已生效包 + 目标包（去重） */
    private java.util.List<String> buildClearTargets(CurrentHome before, HomeCandidate target) {
        java.util.ArrayList<String> targets = new java.util.ArrayList<>();
        if (before != null && before.resolved && before.packageName != null && !before.packageName.isEmpty()) {
            targets.add(before.packageName);
        }
        if (!targets.contains(target.packageName)) {
            targets.add(target.packageName);
        }
        return targets;
    }

    /**
     * 清除某包的偏好 Activity：依次尝试 cmd package clear-preferred-activities（命令可用时）
     * 与 PackageManager#clearPackagePreferredActivities，任一成功即返回 true。
     */
    private boolean clearPreferredForPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        // beforeClear and afterClear are only logged; they do not affect the return value.
        CurrentHome beforeClear = ScrcpyUtils.resolveDefaultHome();
        boolean cmdOk = false;
        if (isClearPreferredByPackageSupported()) {
            String out = execQuiet("cmd", "package", "clear-preferred-activities", "--user", "0", packageName);
            if (out == null) {
                out = execQuiet("cmd", "package", "clear-preferred-activities", packageName);
            }
            // Any non-null output without "unknown command" counts as success, including other
            // error text.
            cmdOk = out != null && !out.toLowerCase(Locale.US).contains("unknown command");
            ProfileHelpers.appendAndLog(new StringBuilder("HomeLauncherHandler clear-preferred(cmd) pkg=" + packageName + " out="),
                    summarize(out));
        }
        // The PackageManager clear also runs when the command already succeeded, so both paths are
        // always attempted.
        boolean apiOk = clearPreferredViaPackageManager(packageName);
        if (!cmdOk && !apiOk) {
            Logger.warn("HomeLauncherHandler clear-preferred 跳过/失败: " + packageName);
            return false;
        }
        CurrentHome afterClear = ScrcpyUtils.resolveDefaultHome();
        ProfileHelpers.appendAndLog(new StringBuilder("HomeLauncherHandler clear-preferred pkg=" + packageName
                + " before=" + (beforeClear.resolved ? beforeClear.packageName : "none")
                + " after="), afterClear.resolved ? afterClear.packageName : "none");
        return true;
    }

    /** 通过 PackageManager#clearPackagePreferredActivities 清除某包的偏好 */
    private boolean clearPreferredViaPackageManager(String packageName) {
        try {
            if (!FakeContext.isAvailable()) {
                return false;
            }
            PackageManager pm = FakeContext.get().getPackageManager();
            if (pm == null) {
                return false;
            }
            pm.clearPackagePreferredActivities(packageName);
            Logger.info("HomeLauncherHandler clearPackagePreferredActivities ok pkg=" + packageName);
            return true;
        } catch (Throwable t) {
            GatewayUtils.logWarn(t, new StringBuilder(
                    "HomeLauncherHandler clearPackagePreferredActivities 失败 pkg=" + packageName + ": "));
            return false;
        }
    }

    /** 探测 clear-preferred-activities 是否可用（探测一次缓存） */
    private boolean isClearPreferredByPackageSupported() {
        // Double-checked cache: the first probe result, including false from a failed command, is
        // kept for the life of the process.
        if (clearPreferredByPackageSupported != null) {
            return clearPreferredByPackageSupported;
        }
        synchronized (CAPABILITY_LOCK) {
            if (clearPreferredByPackageSupported != null) {
                return clearPreferredByPackageSupported;
            }
            // stderr is merged because help text may be written there. The keyword search needs
            // the whole listing.
            String out = execQuiet("sh", "-c", "cmd package help 2>&1");
            clearPreferredByPackageSupported = out != null && out.contains("clear-preferred-activities");
            Logger.info("HomeLauncherHandler capability clear-preferred-by-package="
                    + clearPreferredByPackageSupported);
            return clearPreferredByPackageSupported;
        }
    }

    /**
     * picker 可用性探测。
     * 依次：HOME_SETTINGS / MANAGE_DEFAULT_APPS / role 请求 / YunOS QuickAppSelector /
     * 多 HOME 可用则 HOME chooser。
     */
    private boolean probePickerAvailable() {
        if (canResolveAction("android.settings.HOME_SETTINGS")) {
            return true;
        }
        if (canResolveAction("android.settings.MANAGE_DEFAULT_APPS_SETTINGS")) {
            return true;
        }
        if (canResolveRoleHomeRequest()) {
            return true;
        }
        if (canResolveComponent("com.android.settings", "com.yunos.tv.settings.QuickAppSelectorActivity")) {
            return true;
        }
        return canUseHomeChooserFallback();
    }

    /** action 是否可解析到 Activity（探测，不启动） */
    private boolean canResolveAction(String action) {
        try {
            if (!FakeContext.isAvailable()) {
                // Without FakeContext, a shell resolve-activity is used instead. Any output
                // containing "/" is taken as a resolved component.
                String out = execQuiet("sh", "-c", "cmd package resolve-activity -a " + action + " 2>/dev/null");
                return out != null && out.contains("/");
            }
            PackageManager pm = FakeContext.get().getPackageManager();
            Intent intent = new Intent(action);
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean canResolveComponent(String pkg, String cls) {
        try {
            if (!FakeContext.isAvailable()) {
                return false;
            }
            PackageManager pm = FakeContext.get().getPackageManager();
            if (pm == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, cls));
            // Flags 0 for an explicit component, so the target need not declare the DEFAULT
            // category.
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            return ri != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** role 请求界面（REQUEST_ROLE）是否可用 */
    private boolean canResolveRoleHomeRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        try {
            if (!FakeContext.isAvailable()) {
                return false;
            }
            // 存在 role 系统服务即认为可用
            return FakeContext.get().getSystemService("role") != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 多 HOME 候选时可用系统 HOME chooser */
    private boolean canUseHomeChooserFallback() {
        java.util.ArrayList<HomeCandidate> launchers = ScrcpyUtils.listHomeLaunchers();
        int enabled = 0;
        for (HomeCandidate c : launchers) {
            if (c.enabled) {
                enabled++;
            }
        }
        // A chooser makes sense only with at least two enabled HOME candidates.
        return enabled >= 2;
    }

    /** 清除当前桌面与所有候选桌面包的偏好，以便弹出 HOME chooser */
    private boolean clearHomePreferredForChooser() {
        // The LinkedHashSet drops duplicates and keeps the current home first, so its preferences
        // are cleared before the others.
        Set<String> pkgs = new LinkedHashSet<>();
        CurrentHome cur = ScrcpyUtils.resolveDefaultHome();
        if (cur.resolved && cur.packageName != null && !cur.packageName.isEmpty()) {
            pkgs.add(cur.packageName);
        }
        for (HomeCandidate c : ScrcpyUtils.listHomeLaunchers()) {
            if (c.packageName != null && !c.packageName.isEmpty()) {
                pkgs.add(c.packageName);
            }
        }
        boolean any = false;
        for (String pkg : pkgs) {
            if (clearPreferredForPackage(pkg)) {
                any = true;
            }
        }
        Logger.info("HomeLauncherHandler clearHomePreferredForChooser pkgs=" + pkgs.size()
                + " cleared=" + any);
        return any;
    }

    /** am start -a action */
    private boolean startAction(String action) {
        if (!canResolveAction(action)) {
            return false;
        }
        String out = execQuiet("am", "start", "-a", action);
        boolean ok = looksAmStartOk(out);
        ProfileHelpers.appendAndLog(new StringBuilder("HomeLauncherHandler am start -a " + action + " ok=" + ok + " out="),
                summarize(out));
        return ok;
    }

    /** am start -n pkg/cls */
    private boolean startComponent(String pkg, String cls) {
        if (!canResolveComponent(pkg, cls)) {
            return false;
        }
        String comp = pkg + "/" + cls;
        String out = execQuiet("am", "start", "-n", comp);
        boolean ok = looksAmStartOk(out);
        ProfileHelpers.appendAndLog(new StringBuilder("HomeLauncherHandler am start -n " + comp + " ok=" + ok + " out="),
                summarize(out));
        return ok;
    }

    /** 依次试 HOME_SETTINGS、MANAGE_DEFAULT_APPS_SETTINGS、role、YunOS QuickAppSelector，最后 HOME chooser */
    private PickerLaunch launchPicker() {
        if (startAction("android.settings.HOME_SETTINGS")) {
            return new PickerLaunch(true, "HOME_SETTINGS");
        }
        if (startAction("android.settings.MANAGE_DEFAULT_APPS_SETTINGS")) {
            return new PickerLaunch(true, "MANAGE_DEFAULT_APPS_SETTINGS");
        }
        if (startRoleHomeRequest()) {
            return new PickerLaunch(true, "ROLE_HOME_REQUEST");
        }
        if (startComponent("com.android.settings", "com.yunos.tv.settings.QuickAppSelectorActivity")) {
            return new PickerLaunch(true, "YUNOS_QUICK_APP_SELECTOR");
        }
        if (canUseHomeChooserFallback()) {
            // 清 preferred 后再拉 HOME chooser
            boolean cleared = clearHomePreferredForChooser();
            if (startHomeChooser()) {
                String strategy = cleared ? "CLEAR_PREFERRED+MAIN_HOME_CHOOSER" : "MAIN_HOME_CHOOSER";
                return new PickerLaunch(true, strategy);
            }
        }
        return new PickerLaunch(false, "");
    }

    private boolean looksAmStartOk(String out) {
        if (out == null) {
            return false;
        }
        String lower = out.toLowerCase(Locale.US);
        // Error keywords are checked before success words, so "Starting ... Error" counts as
        // failure. Empty output counts as success.
        if (lower.contains("error") || lower.contains("exception") || lower.contains("not found")
                || lower.contains("unable to resolve")) {
            return false;
        }
        return lower.contains("starting") || lower.contains("status: ok") || out.trim().isEmpty();
    }

    /** role/set-home-activity 等命令宽松判定（输出为 Success 或空即视为成功） */
    private boolean looksCommandSuccess(String out) {
        if (out == null) {
            return false;
        }
        String lower = out.toLowerCase(Locale.US);
        // Error words veto first: "Success ... failed" is rejected, while "Success" or blank
        // output is accepted.
        if (lower.contains("error") || lower.contains("exception") || lower.contains("unknown command")
                || lower.contains("failed") || lower.contains("does not exist") || lower.contains("not qualify")) {
            return false;
        }
        // 无输出也视为成功（调用方再经 verifyResolved 兜底）
        return lower.contains("success") || out.trim().isEmpty();
    }

    /**
     * role 请求界面：REQUEST_ROLE extra android.provider.extra.ROLE_NAME = HOME，
     * 失败再试 android.app.extra.ROLE_NAME。
     */
    private boolean startRoleHomeRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        String role = "android.app.role.HOME";
        String out = execQuiet("am", "start", "-a", "android.app.role.action.REQUEST_ROLE",
                "--es", "android.provider.extra.ROLE_NAME", role);
        if (looksAmStartOk(out)) {
            return true;
        }
        // The second attempt uses the other extra key for the role name; the reply reflects only
        // the last attempt.
        out = execQuiet("am", "start", "-a", "android.app.role.action.REQUEST_ROLE",
                "--es", "android.app.extra.ROLE_NAME", role);
        return looksAmStartOk(out);
    }

    /**
     * 拉起 HOME chooser（am start MAIN/HOME）。
     */
    private boolean startHomeChooser() {
        String out = execQuiet("am", "start",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.HOME");
        return looksAmStartOk(out);
    }

    /** 命令输出截断，避免日志过长 */
    private String summarize(String out) {
        if (out == null) {
            return "null";
        }
        String trimmed = out.replace('\n', ' ').trim();
        // Example: 300 characters of output are logged as the first 160 followed by "...".
        // Newlines become spaces first.
        if (trimmed.length() > 160) {
            return trimmed.substring(0, 160) + "...";
        }
        return trimmed;
    }

    /** 执行命令并吞掉异常（返回 null 表示失败） */
    private String execQuiet(String... cmds) {
        try {
            // null is returned only when this call throws; callers treat null as "command could
            // not run".
            return Command.execReadCombinedOutput(cmds);
        } catch (Throwable t) {
            Logger.warn("HomeLauncherHandler 命令失败 " + Arrays.toString(cmds) + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * 探测 set-home-activity 命令是否可用（探测一次缓存）。
     * 在 {@code cmd package help 2>&1} 的输出中搜索关键字 <em>set-home-activity</em>。
     */
    private boolean isSetHomeActivitySupported() {
        if (setHomeActivitySupported != null) {
            return setHomeActivitySupported;
        }
        synchronized (CAPABILITY_LOCK) {
            if (setHomeActivitySupported != null) {
                return setHomeActivitySupported;
            }
            String out = execQuiet("sh", "-c", "cmd package help 2>&1");
            setHomeActivitySupported = out != null && out.contains("set-home-activity");
            Logger.info("HomeLauncherHandler capability set-home-activity=" + setHomeActivitySupported);
            return setHomeActivitySupported;
        }
    }

    /**
     * 探测 role 命令：
     * - SDK≥29 先试 {@code role add-role-holder}<br>
     * - 回退 {@code role set-role-holders}
     */
    private String detectRoleCommand() {
        if (roleSetCommand != null) {
            return roleSetCommand;
        }
        synchronized (CAPABILITY_LOCK) {
            if (roleSetCommand != null) {
                return roleSetCommand;
            }
            // "" means probed and unavailable, while null means not yet probed. Before Q, role
            // commands are never tried.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                roleSetCommand = "";
                return roleSetCommand;
            }
            String out = execQuiet("sh", "-c", "cmd role help 2>&1");
            // add-role-holder wins when the help text lists both commands.
            if (out != null && out.contains("add-role-holder")) {
                roleSetCommand = "add-role-holder";
            } else if (out != null && out.contains("set-role-holders")) {
                roleSetCommand = "set-role-holders";
            } else {
                roleSetCommand = "";
            }
            Logger.info("HomeLauncherHandler capability role=" + roleSetCommand);
            return roleSetCommand;
        }
    }
}
