package com.valvivik.scrcpy.handler;

import app.capture.ScreenInfoCache;
import app.capture.TransferResult;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import archive.zip.ExecutorTask;
import capture.ScreenshotCapture;
import capture.TokenHolder;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.ProcessCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Screenshot to PNG (screenCapture) and screen recording through screenrecord
 * (screenRecordStart / screenRecordStop); screenshot and recording share the screen claim of
 * TokenHolder.SHARED.
 */
public final class ScreenCaptureRecordHandler implements MessageHandler {
    public static final String[] TYPES = {"screenCapture", "screenRecordStart", "screenRecordStop"};
    public static final String SCREENSHOT_DIR = "/sdcard/Pictures/Screenshots";
    public static final String RECORD_DIR = "/sdcard/Movies";
    private static final String TAG = "ScreenCaptureRecordHandler";

    public final ScreenshotCapture capture = new ScreenshotCapture(new ScreenInfoCache());
    public final TokenHolder token = TokenHolder.SHARED;
    private Process recordProcess;
    private File recordFile;
    private long recordStartedAt;
    private StringBuilder recordOutput;

    @Override
    public void handle(MessageContext ctx) {
        try {
            switch (ctx.type) {
                case "screenCapture":
                    handleScreenshot(ctx);
                    return;
                case "screenRecordStart":
                    handleRecordStart(ctx);
                    return;
                case "screenRecordStop":
                    handleRecordStop(ctx);
                    return;
                default:
                    ctx.replyError("UNSUPPORTED_TYPE", "不支持的截图/录屏消息: " + ctx.type);
            }
        } catch (Exception e) {
            Logger.error(TAG + " 处理 " + ctx.type + " 失败: " + e.getMessage());
            ctx.replyError("IO_ERROR", String.valueOf(e.getMessage()));
        }
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private void handleScreenshot(MessageContext ctx) throws Exception {
        String path = SCREENSHOT_DIR + "/Screenshot_" + timestamp() + ".png";
        TransferResult result = capture.capturePngAtomic(path);
        if (!result.success) {
            Logger.warn(TAG + " 截图失败 code=" + result.message + " message=" + result.detail);
            ctx.replyError(result.message, result.detail);
            return;
        }
        JSONObject data = new JSONObject();
        data.put("path", path);
        data.put("size", result.size);
        data.put("fallbackUsed", result.partial);
        Logger.info(TAG + " 截图完成 path=" + path + " size=" + result.size);
        ctx.replySuccess(data);
    }

    private synchronized void handleRecordStart(MessageContext ctx) throws Exception {
        if (!token.tryClaim("recording")) {
            String owner = token.get();
            if ("recording".equals(owner)) {
                ctx.replyError("RECORD_ALREADY_RUNNING", "录屏已在进行中");
            } else {
                ctx.replyError("CAPTURE_BUSY", "截图进行中，请稍后重试");
            }
            return;
        }
        try {
            File dir = new File(RECORD_DIR);
            if (!ScreenshotCapture.ensureDirectory(dir)) {
                token.release("recording");
                ctx.replyError("IO_ERROR", "创建录屏目录失败: " + dir);
                return;
            }
            // screenrecord accepts at most 180 s.
            int timeLimit = Math.max(1, Math.min(180, ctx.request.optInt("timeLimitSec", 180)));
            File file = new File(dir, "ScreenRecord_" + timestamp() + ".mp4");
            Process process = new ProcessBuilder("screenrecord", "--time-limit", String.valueOf(timeLimit), file.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();
            StringBuilder output = new StringBuilder();
            Thread gobbler = new Thread(new ExecutorTask(process.getInputStream(), output, 2), "ScreenRecordOutput");
            gobbler.setDaemon(true);
            gobbler.start();
            recordProcess = process;
            recordFile = file;
            recordStartedAt = System.currentTimeMillis();
            recordOutput = output;
            JSONObject data = new JSONObject();
            data.put("path", file.getAbsolutePath());
            data.put("timeLimitSec", timeLimit);
            Logger.info(TAG + " 录屏开始 path=" + file.getAbsolutePath() + " timeLimitSec=" + timeLimit);
            ctx.replySuccess(data);
        } catch (Exception e) {
            recordProcess = null;
            recordFile = null;
            token.release("recording");
            throw e;
        }
    }

    private synchronized void handleRecordStop(MessageContext ctx) throws Exception {
        Process process = recordProcess;
        File file = recordFile;
        if (process == null || file == null) {
            ctx.replyError("NOT_RECORDING", "当前没有进行中的录屏");
            return;
        }
        long durationMs = System.currentTimeMillis() - recordStartedAt;
        // screenrecord finishes its file on SIGINT; a process that does not end in time is destroyed.
        interrupt(process);
        boolean exited = ProcessCompat.waitFor(process, 3000L, TimeUnit.MILLISECONDS);
        if (!exited) {
            ProcessCompat.destroyProcess(process, TAG, "record_stop_timeout");
        }
        String output = recordOutput == null ? "" : recordOutput.toString();
        clearRecording();
        if (!file.isFile() || file.length() <= 0) {
            ctx.replyError("RECORD_FAILED", "录屏文件为空" + (output.isEmpty() ? "" : ": " + output));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("path", file.getAbsolutePath());
        data.put("size", file.length());
        data.put("durationMs", durationMs);
        Logger.info(TAG + " 录屏结束 path=" + file.getAbsolutePath() + " size=" + file.length());
        ctx.replySuccess(data);
    }

    /**
     * Ends a running recording and deletes its file; does nothing when none runs.
     */
    public synchronized void stopAndDiscardIfRecording(String reason) {
        Process process = recordProcess;
        File file = recordFile;
        if (process == null) {
            return;
        }
        ProcessCompat.destroyProcess(process, TAG, reason);
        clearRecording();
        if (file != null) {
            ScreenshotCapture.deleteQuietly(file);
        }
        Logger.info(TAG + " 录屏已丢弃 reason=" + reason + " path=" + (file == null ? "" : file.getAbsolutePath()));
    }

    private void clearRecording() {
        recordProcess = null;
        recordFile = null;
        recordOutput = null;
        token.release("recording");
    }

    private static void interrupt(Process process) {
        try {
            long pid = process.pid();
            Process kill = new ProcessBuilder("kill", "-INT", String.valueOf(pid)).redirectErrorStream(true).start();
            kill.waitFor(2, TimeUnit.SECONDS);
        } catch (Throwable e) {
            process.destroy();
        }
    }
}
