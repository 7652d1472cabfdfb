package com.valvivik.scrcpy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 安装被系统包校验拦截时的修复：记下校验设置原值（标记文件）、临时关闭校验、重试安装、再恢复原值；
 * 上次修复中断留下标记文件时，recoverPending 把设置恢复为原值。
 */
public final class ApkInstallVerificationRepair {

    private static final String TAG = "ApkInstallVerificationRepair";
    /** 修复与恢复互斥，避免恢复在修复中途改回设置 */
    private static final Object LOCK = new Object();

    public interface EventSink {
        void onEvent(String reason, String status, String errorCode);
    }

    public interface Retry {
        InstallAttempt run();
    }

    public static final class InstallAttempt {
        public final boolean success;
        public final String output;

        public InstallAttempt(boolean success, String output) {
            this.success = success;
            this.output = output;
        }
    }

    public static final class Result {
        public final boolean triggered;
        public final boolean retrySuccess;
        public final boolean restored;
        public final String finalOutput;
        public final String errorCode;

        public Result(boolean triggered, boolean retrySuccess, boolean restored, String finalOutput, String errorCode) {
            this.triggered = triggered;
            this.retrySuccess = retrySuccess;
            this.restored = restored;
            this.finalOutput = finalOutput == null ? "" : finalOutput;
            this.errorCode = errorCode == null ? "" : errorCode;
        }

        public boolean overallSuccess() {
            return triggered && retrySuccess && restored;
        }
    }

    public static final class RecoveryResult {
        public final boolean success;
        public final boolean markerPresent;
        public final String errorCode;
        public final String message;

        public RecoveryResult(boolean success, boolean markerPresent, String errorCode, String message) {
            this.success = success;
            this.markerPresent = markerPresent;
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    public final File markerFile;
    public final RuntimeServiceAdapter[] settings;

    public ApkInstallVerificationRepair(File markerFile, RuntimeServiceAdapter adbInstallVerifier,
                                        RuntimeServiceAdapter packageVerifier) {
        this.markerFile = markerFile;
        this.settings = new RuntimeServiceAdapter[]{adbInstallVerifier, packageVerifier};
    }

    /** 安装输出是否为系统包校验拒绝或超时 */
    public static boolean isVerificationFailure(String output) {
        return output != null && (output.contains("INSTALL_FAILED_VERIFICATION_FAILURE")
                || output.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT"));
    }

    public Result repairIfNeeded(String installOutput, String expectedVersionName, Retry retry, EventSink sink) {
        if (!isVerificationFailure(installOutput)) {
            return new Result(false, false, true, installOutput, "");
        }
        synchronized (LOCK) {
            emit(sink, "verification_failure", "REPAIR_START", "");
            Properties saved = new Properties();
            try {
                for (RuntimeServiceAdapter s : settings) {
                    saved.setProperty(s.key(), s.read());
                }
                saved.setProperty("expectedVersionName", expectedVersionName == null ? "" : expectedVersionName);
                writeMarker(saved);
            } catch (Exception e) {
                Logger.warn(TAG + " 记录安装校验设置失败: " + e.getMessage());
                emit(sink, "verification_failure", "REPAIR_FAILED", "MARKER_WRITE_FAILED");
                return new Result(true, false, true, installOutput, "MARKER_WRITE_FAILED");
            }
            InstallAttempt attempt;
            try {
                for (RuntimeServiceAdapter s : settings) {
                    s.write("0");
                }
                Logger.info(TAG + " 已临时关闭安装校验，重试安装 expectedVersion=" + expectedVersionName);
                attempt = retry.run();
            } catch (Exception e) {
                Logger.warn(TAG + " 关闭安装校验失败: " + e.getMessage());
                attempt = new InstallAttempt(false, e.getMessage());
            }
            RecoveryResult restore = restoreLocked(sink, "after_retry");
            String errorCode = !attempt.success ? "RETRY_INSTALL_FAILED" : (restore.success ? "" : restore.errorCode);
            emit(sink, "verification_failure", attempt.success && restore.success ? "REPAIR_SUCCEEDED" : "REPAIR_FAILED", errorCode);
            return new Result(true, attempt.success, restore.success, attempt.output, errorCode);
        }
    }

    /** 上次修复未完成（标记文件仍在）时恢复设置原值 */
    public RecoveryResult recoverPending(EventSink sink) {
        synchronized (LOCK) {
            if (!markerFile.exists()) {
                return new RecoveryResult(true, false, "", "无需恢复");
            }
            return restoreLocked(sink, "pending_marker");
        }
    }

    private RecoveryResult restoreLocked(EventSink sink, String reason) {
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(markerFile)) {
            saved.load(in);
        } catch (Exception e) {
            Logger.warn(TAG + " 读取恢复标记失败: " + e.getMessage());
            emit(sink, reason, "RESTORE_FAILED", "MARKER_READ_FAILED");
            return new RecoveryResult(false, true, "MARKER_READ_FAILED", "读取恢复标记失败: " + e.getMessage());
        }
        for (RuntimeServiceAdapter s : settings) {
            String original = saved.getProperty(s.key());
            if (original == null) {
                continue;
            }
            try {
                if (!s.write(original)) {
                    emit(sink, reason, "RESTORE_FAILED", "SETTING_RESTORE_FAILED");
                    return new RecoveryResult(false, true, "SETTING_RESTORE_FAILED", "恢复 " + s.key() + " 未生效");
                }
            } catch (Exception e) {
                emit(sink, reason, "RESTORE_FAILED", "SETTING_RESTORE_FAILED");
                return new RecoveryResult(false, true, "SETTING_RESTORE_FAILED",
                        "恢复 " + s.key() + " 失败: " + e.getMessage());
            }
        }
        if (!markerFile.delete() && markerFile.exists()) {
            emit(sink, reason, "RESTORE_FAILED", "MARKER_DELETE_FAILED");
            return new RecoveryResult(false, true, "MARKER_DELETE_FAILED", "删除恢复标记失败");
        }
        Logger.info(TAG + " 安装校验设置已恢复 reason=" + reason);
        emit(sink, reason, "RESTORED", "");
        return new RecoveryResult(true, true, "", "安装校验设置已恢复");
    }

    private void writeMarker(Properties saved) throws Exception {
        File parent = markerFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("无法创建目录 " + parent);
        }
        File tmp = new File(markerFile.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            saved.store(out, "package installer recovery");
            out.getFD().sync();
        }
        if (!tmp.renameTo(markerFile)) {
            throw new java.io.IOException("无法写入 " + markerFile);
        }
    }

    private static void emit(EventSink sink, String reason, String status, String errorCode) {
        if (sink != null) {
            sink.onEvent(reason, status, errorCode);
        }
    }
}
