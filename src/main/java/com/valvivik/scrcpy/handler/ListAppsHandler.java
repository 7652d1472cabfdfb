/*
 * Answers listApps with every app returned by AppManager, each as an object with package name,
 * label, system flag and enabled flag. The envelope with ok, type and data is built by hand and
 * sent through ctx.reply.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.protocol.AppInfo;
import com.valvivik.scrcpy.util.Logger;

import java.util.List;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.listing.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * listApps 请求处理器
 */
public class ListAppsHandler implements MessageHandler {

    private static final String TAG = "ListAppsHandler";

    @Override
    public void handle(MessageContext ctx) {
        Logger.info(TAG + ": 处理 listApps 请求");

        try {
            // Failures from listing, JSON building or replying are all caught as Throwable, so
            // even Error subclasses become a LIST_APPS_FAILED reply with a fixed message instead
            // of escaping the handler.
            List<AppInfo> apps = AppManager.INSTANCE.listAppsOrThrow();

            JSONArray data = new JSONArray();
            for (AppInfo app : apps) {
                JSONObject appJson = new JSONObject();
                appJson.put("packageName", app.packageName);
                appJson.put("appName", app.appName);
                appJson.put("systemApp", app.systemApp);
                appJson.put("enabled", app.enabled);
                data.put(appJson);
            }

            // An empty app list still produces ok=true with an empty data array.
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("type", "listApps");
            response.put("data", data);
            ctx.reply(response.toString());
            Logger.info(TAG + ": 返回 " + apps.size() + " 个应用");

        } catch (Throwable e) {
            Logger.error(TAG + ": 获取应用列表失败: " + e.getMessage(), e);
            ctx.replyError("LIST_APPS_FAILED", "获取应用列表失败，请稍后重试");
        }
    }
}
