package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.service.InstallOutcome;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.PmInstallUtils;

import java.io.File;

import org.json.JSONObject;

/** 安装设备上已有的 APK 文件（installApk 消息与 HTTP 上传的自动安装共用），经 pm install 完成。 */
public class AppInstallHandler implements MessageHandler {
    private static final String TAG = "AppInstallHandler";

    @Override
    public void handle(MessageContext ctx) {
        String apkPath = ctx.request.optString("apkPath", "").trim();
        if (apkPath.isEmpty()) {
            ctx.replyError("INVALID_PARAM", "apkPath 不能为空");
            return;
        }
        InstallOutcome outcome = installApkPublic(apkPath);
        if (!outcome.success) {
            ctx.replyError("INSTALL_FAILED", outcome.message);
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("success", true);
            data.put("apkPath", apkPath);
            data.put("message", outcome.message);
            ctx.replySuccess(data);
        } catch (Exception e) {
            Logger.error(TAG + " 回复安装结果失败: " + e.getMessage());
        }
    }

    /** 安装指定路径的 APK，返回是否成功及 pm 的输出 */
    public InstallOutcome installApkPublic(String apkPath) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            Logger.warn(TAG + " APK 文件不存在: " + apkPath);
            return new InstallOutcome(false, "APK 文件不存在: " + apkPath);
        }
        Logger.info(TAG + " 开始安装 APK: " + apkPath);
        PmInstallUtils.InstallResult result = PmInstallUtils.installApk(apkPath, false);
        if (result.success) {
            Logger.info(TAG + " 安装成功: " + apkPath);
            return new InstallOutcome(true, "安装成功");
        }
        String output = result.output == null || result.output.isEmpty() ? "未知错误" : result.output;
        Logger.warn(TAG + " 安装失败: " + apkPath + " output=" + output);
        return new InstallOutcome(false, output);
    }
}
