/*
 * Captures the current screen as a PNG file at a caller-given path, making the file appear there
 * only when it is complete. capturePngAtomic refuses overlapping calls through the session flag
 * and a shared resource token. It then runs a primary grab through captureFrame into a ".tmp" file
 * beside the target. On failure it runs a fallback that records a short MP4 and extracts a frame,
 * using screenrecord on API 28 and below and the recorder held in screenLock above that. A
 * successful result is moved onto the target by commitAtomic, and the finally block removes the
 * temp file and releases both claims.
 */
package capture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;

import app.net.ScrcpyUtils;

import recorder.ScreenRecorder;

import archive.zip.ExecutorTask;

import app.capture.ScreenInfoCache;
import app.capture.TransferResult;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.ProcessCompat;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 截图引擎：PNG 写盘 + 原子提交 + 主/降级链路。
 */
public final class ScreenshotCapture {
    // 主路径预算
    private static final int CAPTURE_TIMEOUT_MS = 6500;
    // 一次调用整链路硬上限
    private static final int CALL_TOTAL_BUDGET_MS = 9000;
    // 降级预算下限
    private static final int FALLBACK_BUDGET_MIN_MS = 500;

    // 共享资源占用：避免与镜像/录屏并发
    public final TokenHolder resourceGuard = TokenHolder.SHARED;
    // API>28 降级使用的 MediaCodec 录制器
    public final FallbackRecorder screenLock = new FallbackRecorder();
    /**
     * Shared per-session state: its lock guards the active flag that keeps two screenshots from
     * overlapping, and it supplies the cached screen size every capture path reads.
     */
    public final ScreenInfoCache session;

    /**
     * The session object must be non-null; every capture path dereferences it without checking.
     */
    public ScreenshotCapture(ScreenInfoCache session) {

        this.session = session;
    }

    // 截图入口：主路径失败时降级；PNG 先写临时文件，再原子提交到目标路径。
    public final TransferResult capturePngAtomic(String outputPath) {

        // A null, empty or whitespace-only path fails before any claim is taken, so nothing needs
        // releasing.
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return TransferResult.failure("IO_ERROR", "输出路径为空");
        }

        // 原子拒绝：避免并发触发产生串扰
        boolean claimed;
        // The check and the set of active happen under one lock, so of two racing callers exactly
        // one sees false and claims the session.
        synchronized (session.lock) {
            if (session.active) {
                claimed = false;
            } else {
                session.active = true;
                claimed = true;
            }
        }
        // The losing caller returns before the try block, so the finally that deactivates the
        // session never runs for it and cannot clear the winner's claim.
        if (!claimed) {
            return TransferResult.failure("BUSY", "截图任务繁忙，请稍后重试");
        }

        // Gives a log correlation id of the form "shot_<epoch millis>_<thread id>", used only in
        // log lines.
        String traceId = String.format(Locale.US, "shot_%d_%d",
                System.currentTimeMillis(), Thread.currentThread().getId());
        File target = null;
        File tempTarget = null;
        boolean acquired = false;

        try {
            // 统一输出路径：canonical + 临时文件名必须同目录。
            target = new File(outputPath).getCanonicalFile();
            // getParentFile can be null for a bare root path, and ensureDirectory then returns
            // false, so that case ends as IO_ERROR.
            File parent = target.getParentFile();
            if (!ensureDirectory(parent)) {
                return TransferResult.failure("IO_ERROR", "创建截图目录失败: " + parent);
            }
            // The temp file sits in the same directory as the target so the later renameTo stays
            // within one directory.
            tempTarget = new File(target.getAbsolutePath() + ".tmp");

            // 删除历史临时文件与目标文件（防止旧数据残留）
            deleteQuietly(tempTarget);
            // Deleting the old target means a failed capture leaves no stale image at the
            // requested path.
            deleteQuietly(target);

            // 共享资源仲裁：与录屏/镜像互斥
            if (!resourceGuard.tryClaim("screenshot")) {
                // The current owner's name decides the error code: "recording" gets its own code,
                // while any other owner gets the generic BUSY.
                String owner = resourceGuard.get();
                Logger.warn("ScreenShotCaptureService 镜像资源繁忙: requestId=" + traceId +
                        ", fileName=" + target.getName() + ", mirrorOwner=" + owner);
                if ("recording".equals(owner)) {
                    return TransferResult.failure("CAPTURE_BUSY_RECORDING", "录屏进行中，请结束录屏后截图");
                }
                return TransferResult.failure("BUSY", "截图任务繁忙，请稍后重试");
            }
            // Set only after tryClaim succeeds, so the finally block releases the token only when
            // this call holds it.
            acquired = true;

            // uptimeMillis keeps counting through wall-clock changes, so the elapsed time used for
            // the fallback budget cannot go negative.
            long startAt = SystemClock.uptimeMillis();
            // With the current constants this is max(1000, min(6500, 7800)) = 6500 ms, always
            // within 1000 to 7800.
            int primaryBudget = Math.max(1000, Math.min(CAPTURE_TIMEOUT_MS, 7800));

            // 调用主路径：API<=28 用 SurfaceControl，>28 用 ImageReader
            TransferResult primaryResult = captureFrame(tempTarget, primaryBudget, traceId);
            TransferResult finalResult;

            if (primaryResult.success) {
                // The primary path writes only to the temp file; the target gets data here,
                // through rename or copy.
                boolean committed = commitAtomic(tempTarget, target);
                // The size reported is read from the target after commit, not from the temp file.
                finalResult = committed
                        ? TransferResult.success(target.length(), false)
                        : TransferResult.failure("IO_ERROR", "截图文件写入失败（原子提交失败）");
            } else {
                // 主路径失败：按剩余预算降级
                int fallbackBudget = (int) Math.max(FALLBACK_BUDGET_MIN_MS,
                        CALL_TOTAL_BUDGET_MS - (SystemClock.uptimeMillis() - startAt));
                // message holds the primary failure code and detail its text; both go in this log
                // line.
                Logger.warn("ScreenShotCaptureService 主路径失败，准备降级: requestId=" + traceId +
                        ", fileName=" + target.getName() + ", apiLevel=" + Build.VERSION.SDK_INT +
                        ", primary=" + primaryResult.message + ", message=" + primaryResult.detail);
                // API<=28 降级为 screenrecord MP4 抽帧；API>28 降级为 MediaCodec 录 MP4 抽帧。
                TransferResult fallbackResult = (Build.VERSION.SDK_INT <= 28)
                        ? captureByScreenrecordFallback(tempTarget, fallbackBudget)
                        : captureByMediaCodec(tempTarget, fallbackBudget, traceId);
                // 保留主路径报错信息，便于定位主/降级路径根因。
                finalResult = fallbackResult.success
                        ? (commitAtomic(tempTarget, target)
                            ? TransferResult.success(target.length(), true)
                            : TransferResult.failure("IO_ERROR", "截图文件写入失败（降级提交失败）"))
                        : TransferResult.failure("CAPTURE_FALLBACK_FAILED", "截图失败（主路径=" + primaryResult.message + "，降级=" + fallbackResult.message + "）");
            }
            // Every return inside the try, including the early ones, still passes through the
            // finally below.
            return finalResult;
        } catch (Exception e) {
            // Exceptions such as a failing getCanonicalFile land here and come back as IO_ERROR
            // rather than escaping to the caller.
            Logger.error("ScreenShotCaptureService capturePngAtomic 异常: " + e.getMessage());
            return TransferResult.failure("IO_ERROR", "截图异常: " + e.getMessage());
        } finally {
            // 清理临时文件并释放占用，保证下一次调用可继续执行。
            if (tempTarget != null && tempTarget.exists()) {
                // After a successful rename the temp file no longer exists, so this mostly cleans
                // up failures and the copy branch of commitAtomic.
                deleteQuietly(tempTarget);
            }
            // The session claim is handed back on every exit path after it was taken, so a failed
            // capture does not block later ones.
            session.deactivate();
            // The resource token is released last, after the temp file is gone.
            if (acquired) {
                resourceGuard.release("screenshot");
            }
        }
    }

    // ---------- 主路径分发（按 Build.VERSION.SDK_INT 选路径） ----------

    // 主路径：<=28 反射 SurfaceControl#screenshot；>28 用 ImageReader 抓一帧。
    public final TransferResult captureFrame(File outputFile, int timeoutMs, String traceId) {
        // At API 28 and below, three hidden SurfaceControl.screenshot overloads are tried in a
        // fixed order, and the first that returns a Bitmap wins.
        if (Build.VERSION.SDK_INT <= 28) {
            ScreenInfo screen = session.getCachedScreenInfo();
            if (screen == null) {
                return TransferResult.failure("CAPTURE_INIT_FAILED", "获取屏幕信息失败");
            }
            // Width and height are clamped to at least 1 so the Rect and size arguments are never
            // zero.
            int w = Math.max(1, screen.width);
            int h = Math.max(1, screen.height);
            Bitmap bitmap = null;
            // Collects one tag per failed overload, for example "[Rect4 missing] [WH2 returns
            // null] [Rect7 missing]", which becomes the failure detail.
            StringBuilder failTrace = new StringBuilder();
            try {
                // 反射 SurfaceControl 静态接口
                Class<?> c = Class.forName("android.view.SurfaceControl");
                try {
                    // 尝试 (Rect,int,int,int) 签名
                    Method m = c.getMethod("screenshot", Rect.class, int.class, int.class, int.class);
                    // The Rect covers the whole screen at full size; the trailing 0 is passed as
                    // the last int argument.
                    Object result = m.invoke(null, new Rect(0, 0, w, h), w, h, 0);
                    if (result instanceof Bitmap) {
                        bitmap = (Bitmap) result;
                    }
                    if (bitmap != null) {
                        // Returning from inside the outer try still runs the finally below, which
                        // recycles this bitmap after the PNG is written.
                        return encodeToResult(bitmap, outputFile, "SurfaceControl#screenshot(Rect,int,int,int)");
                    }
                    failTrace.append("[Rect4 returns null]");
                } catch (NoSuchMethodException ignored) {
                    failTrace.append("[Rect4 missing]");
                } catch (Exception rectException) {
                    failTrace.append("[Rect4 ").append(rectException.getClass().getSimpleName())
                            .append(":").append(rectException.getMessage()).append("]");
                }

                try {
                    // 尝试 (int,int) 签名
                    Method m = c.getMethod("screenshot", int.class, int.class);
                    // This variant takes only the output size; a null or non-Bitmap return falls
                    // through to the next attempt.
                    Object result = m.invoke(null, w, h);
                    if (result instanceof Bitmap) {
                        bitmap = (Bitmap) result;
                    }

                    if (bitmap != null) {
                        return encodeToResult(bitmap, outputFile, "SurfaceControl#screenshot(int,int)");
                    }
                    failTrace.append(" [WH2 returns null]");
                } catch (NoSuchMethodException ignored) {
                    failTrace.append(" [WH2 missing]");
                } catch (Exception whException) {
                    failTrace.append(" [WH2 ").append(whException.getClass().getSimpleName())
                            .append(":").append(whException.getMessage()).append("]");
                }

                try {
                    // 尝试 (Rect,int,int,int,int,boolean,int) 签名
                    Method m = c.getMethod("screenshot", Rect.class, int.class, int.class, int.class,
                            int.class, boolean.class, int.class);
                    // Arguments are the full-screen Rect, the size, 0 and Integer.MAX_VALUE as the
                    // two ints after it, true, and 0 as the final int.
                    Object result = m.invoke(null, new Rect(0, 0, w, h), w, h, 0, Integer.MAX_VALUE, true, 0);
                    if (result instanceof Bitmap) {
                        bitmap = (Bitmap) result;
                    }
                    if (bitmap != null) {
                        return encodeToResult(bitmap, outputFile, "SurfaceControl#screenshot(Rect,int,int,int,int,boolean,int)");
                    }
                    failTrace.append(" [Rect7 returns null]");
                } catch (NoSuchMethodException ignored) {
                    failTrace.append(" [Rect7 missing]");
                } catch (Exception rect7Exception) {
                    failTrace.append(" [Rect7 ").append(rect7Exception.getClass().getSimpleName())
                            .append(":").append(rect7Exception.getMessage()).append("]");
                }

                // Reached only when all three overloads failed; trim removes the padding the later
                // tags carry.
                return TransferResult.failure("CAPTURE_PIPELINE_FAILED",
                        "SurfaceControl 截图失败: " + failTrace.toString().trim());
            } catch (Exception e) {
                return TransferResult.failure("CAPTURE_PIPELINE_FAILED",
                        "SurfaceControl 反射失败: " + e.getMessage());
            } finally {
                // The bitmap is recycled here whether encoding succeeded or not, so native pixel
                // memory is freed.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        // API>28：ImageReader 抓取一帧。
        ScreenInfo screen = session.getCachedScreenInfo();
        if (screen == null) {
            return TransferResult.failure("CAPTURE_INIT_FAILED", "获取屏幕信息失败");
        }
        // The capture size can differ from the physical size; the reader and recorder use the
        // scaled width and height, and the physical values appear only in logs.
        ScaledSize decision = ScrcpyUtils.computeScaledSize(screen.width, screen.height);
        int screenHeight = decision.height;
        int screenWidth = decision.width;
        int physicalHeight = decision.physicalHeight;
        int physicalWidth = decision.physicalWidth;
        ScreenRecorder recorder = null;
        ImageReader reader = null;
        Image image = null;

        try {
            Logger.info("ScreenShotCaptureService API>28 主路径开始: requestId=" + traceId +
                ", physicalWxH=" + physicalWidth + "x" + physicalHeight +
                ", captureWxH=" + screenWidth + "x" + screenHeight +
                ", apiLevel=" + Build.VERSION.SDK_INT + ", primaryStage=SurfaceRecordCapture");
            // RGBA_8888 matches the ARGB_8888 bitmap convertImage builds, and a queue of two
            // images lets acquireLatestImage skip older frames.
            reader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
            recorder = new ScreenRecorder();
            // The recorder renders the screen onto the reader's surface, so frames can be acquired
            // only after this start.
            recorder.startCapture(reader.getSurface(), screenWidth, screenHeight);
            // Polls until a frame arrives or timeoutMs, normally 6500 ms, runs out.
            image = acquireLatestImage(reader, timeoutMs);
            if (image == null) {
                return TransferResult.failure("CAPTURE_FRAME_TIMEOUT", "等待屏幕帧超时");
            }
            Bitmap bitmap = convertImage(image, screenWidth, screenHeight);
            if (bitmap == null) {
                return TransferResult.failure("CAPTURE_ENCODE_FAILED", "屏幕帧转换失败");
            }
            boolean encoded;
            try {
                encoded = writePng(bitmap, outputFile);
            } finally {
                // The bitmap is recycled even when writePng throws, before any result is returned.
                bitmap.recycle();
            }
            if (!encoded) {
                return TransferResult.failure("CAPTURE_ENCODE_FAILED", "PNG 写入失败");
            }
            // A PNG reported as written but missing or zero bytes still counts as failure, so the
            // commit step never moves an empty file.
            if (!outputFile.exists() || outputFile.length() <= 0) {
                return TransferResult.failure("CAPTURE_ENCODE_FAILED", "截图文件为空");
            }
            return TransferResult.success(outputFile.length(), false);
        } catch (OutOfMemoryError e) {
            Logger.warn("ScreenShotCaptureService API>28 主路径 OOM: requestId=" + traceId +
                ", physicalWxH=" + physicalWidth + "x" + physicalHeight +
                ", captureWxH=" + screenWidth + "x" + screenHeight + ", apiLevel=" + Build.VERSION.SDK_INT +
                ", primaryStage=SurfaceRecordCapture, exceptionSummary=" + e.getMessage());
            return TransferResult.failure("CAPTURE_ENCODE_FAILED", "截图内存不足: " + e.getMessage());
        } catch (Exception mediaCodecException) {
            Logger.warn("ScreenShotCaptureService API>28 主路径失败: requestId=" + traceId +
                ", physicalWxH=" + physicalWidth + "x" + physicalHeight +
                ", captureWxH=" + screenWidth + "x" + screenHeight + ", apiLevel=" + Build.VERSION.SDK_INT +
                ", primaryStage=SurfaceRecordCapture, exceptionSummary=" + mediaCodecException.getMessage());
            return TransferResult.failure("CAPTURE_PIPELINE_FAILED", mediaCodecException.getMessage());
        } finally {
            // Each resource is closed in its own try so one failing close does not skip the rest;
            // the image is closed first, then the recorder's displays are released, then the
            // reader is closed.
            if (image != null) {
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            if (recorder != null) {
                try {
                    recorder.releaseDisplays();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // API>28 降级：MediaCodec 录 MP4 → 抽帧 → PNG。
    public final TransferResult captureByMediaCodec(File outputFile, int timeoutMs, String traceId) {
        // Uses the same scaled size as the API>28 primary path, so the fallback video has the same
        // dimensions as the reader would have had.
        ScreenInfo screen = session.getCachedScreenInfo();
        if (screen == null) {
            return TransferResult.failure("CAPTURE_INIT_FAILED", "获取屏幕信息失败");
        }
        ScaledSize decision = ScrcpyUtils.computeScaledSize(screen.width, screen.height);
        int screenHeight = decision.height;
        int screenWidth = decision.width;

        String fallbackPath = null;
        File fallbackFile = null;

        try {
            // Fallback videos go to a fixed subdirectory of the runtime directory, not beside the
            // target file.
            String fallbackDirPath = RuntimePaths.get().getDeviceValvivikDir() + "/screenshots/fallback";
            File fallbackDir = new File(fallbackDirPath);
            if (!ensureDirectory(fallbackDir)) {
                return TransferResult.failure("IO_ERROR", "创建降级目录失败");
            }

            long ts = System.currentTimeMillis();
            // The file name carries the current millisecond, and any file already at that path is
            // removed before recording.
            fallbackPath = fallbackDirPath + "/fallback_" + ts + ".mp4";
            fallbackFile = new File(fallbackPath);
            deleteQuietly(fallbackFile);

            Logger.warn("ScreenShotCaptureService API>28 MediaCodec 降级开始: requestId=" + traceId +
                    ", physicalWxH=" + decision.physicalWidth + "x" + decision.physicalHeight +
                    ", captureWxH=" + screenWidth + "x" + screenHeight +
                    ", apiLevel=" + Build.VERSION.SDK_INT + ", fallbackStage=RECORD_MP4");

            // Recording is bounded by the fallback budget from capturePngAtomic; a failure keeps
            // the recorder's detail text as this result's message.
            TransferResult captureResult = screenLock.recordMp4(
                    fallbackPath, screenWidth, screenHeight, timeoutMs);
            if (!captureResult.success) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", captureResult.detail);
            }

            // The video is only a carrier: one frame becomes the PNG and the MP4 is deleted in the
            // finally.
            Bitmap bmp = extractVideoFrame(fallbackPath);
            if (bmp == null) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级抽帧失败");
            }
            boolean encoded;
            try {
                encoded = writePng(bmp, outputFile);
            } finally {
                bmp.recycle();
            }

            if (!encoded) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级 PNG 写入失败");
            }
            if (!outputFile.exists() || outputFile.length() <= 0) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级截图文件为空");
            }

            Logger.warn("ScreenShotCaptureService API>28 MediaCodec 降级完成: requestId=" + traceId +
                    ", fallbackUsed=true, size=" + outputFile.length());
            return TransferResult.success(outputFile.length(), true);
        } catch (Exception e) {
            Logger.warn("ScreenShotCaptureService API>28 MediaCodec 降级失败: requestId=" + traceId +
                    ", fallbackStage=EXTRACT_FRAME_OR_WRITE, exceptionSummary=" + e.getMessage());
            return TransferResult.failure("CAPTURE_FALLBACK_FAILED", e.getMessage());
        } finally {
            // The temporary MP4 is removed on every exit path, success included.
            if (fallbackFile != null && fallbackFile.exists()) {
                deleteQuietly(fallbackFile);
            }
        }
    }

    // <=28 降级：screenrecord 录 1 秒 MP4 → 抽帧 → PNG。
    // 降级路径：用 ProcessBuilder 跑 screenrecord --time-limit 1，再用 MediaMetadataRetriever 抽帧。
    public static TransferResult captureByScreenrecordFallback(File outputFile, int timeoutMs) {
        String fallbackPath = null;
        File fallbackFile = null;
        Process process = null;
        try {
            String fallbackDirPath = RuntimePaths.get().getDeviceValvivikDir() + "/screenshots/fallback";
            File fallbackDir = new File(fallbackDirPath);
            if (!ensureDirectory(fallbackDir)) {
                return TransferResult.failure("IO_ERROR", "创建降级目录失败");
            }

            long ts = System.currentTimeMillis();
            fallbackPath = fallbackDirPath + "/fallback_" + ts + ".mp4";
            fallbackFile = new File(fallbackPath);
            deleteQuietly(fallbackFile);

            // Runs the system screenrecord tool with a one-second limit, writing straight to the
            // fallback path.
            String[] cmd = new String[] {
                "screenrecord",
                "--time-limit", "1",
                fallbackPath
            };

            StringBuilder stderr = new StringBuilder();
            // Merging stderr into stdout means a single reader thread drains everything, so the
            // child cannot stall on a full output pipe.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            final InputStream inputStream = process.getInputStream();
            // The drain thread copies the process output into stderr for use in the exit-code
            // error message.
            Thread gobbler = new Thread(
                    new ExecutorTask(inputStream, stderr, 2),
                    "ScreenShotCaptureService-Gobbler");
            // As a daemon thread it cannot keep the process alive if a join below times out.
            gobbler.setDaemon(true);
            gobbler.start();

            // 等待录屏完成；到期时再确认一次进程是否已退出
            long deadline = SystemClock.uptimeMillis() + Math.max(0, timeoutMs);
            boolean completed;
            // Polls every 50 ms. Exit is checked after the deadline test, so a process that
            // finished just as time ran out still counts as completed.
            while (true) {
                boolean timedOut = SystemClock.uptimeMillis() > deadline;
                boolean exited;
                try {
                    // exitValue throws IllegalThreadStateException while the process runs, which
                    // makes it a non-blocking "has it exited" probe.
                    process.exitValue();
                    exited = true;
                } catch (IllegalThreadStateException stillRunning) {
                    exited = false;
                }
                if (timedOut || exited) {
                    completed = exited;
                    break;
                }
                SystemClock.sleep(50L);
            }
            if (!completed) {
                // The process is stopped before joining, so the drain thread sees end of stream
                // and can finish within the 300 ms wait.
                stopProcess(process);
                try {
                    gobbler.join(Math.max(0, 300));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                return TransferResult.failure("CAPTURE_FRAME_TIMEOUT", "降级录屏超时");
            }
            try {
                // Waiting for the drain thread lets stderr hold the full output before it goes
                // into an error message.
                gobbler.join(Math.max(0, 300));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // Safe without waitFor because the loop above proved the process has exited.
            int exitCode = process.exitValue();

            if (exitCode != 0) {
                String stderrMsg = stderr.toString().trim();
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED",
                        "降级录屏失败 exitCode=" + exitCode + (stderrMsg.isEmpty() ? "" : ", " + stderrMsg));
            }

            // A zero exit code alone is not trusted; the video must exist and be non-empty before
            // frame extraction.
            if (!fallbackFile.exists() || fallbackFile.length() <= 0) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级录屏文件为空");
            }

            // 从 mp4 抽取一帧写为 PNG
            Bitmap bmp = extractVideoFrame(fallbackPath);
            if (bmp == null) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级抽帧失败");
            }
            boolean encoded;
            try {
                encoded = writePng(bmp, outputFile);
            } finally {
                bmp.recycle();
            }

            if (!encoded) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级 PNG 写入失败");
            }
            if (!outputFile.exists() || outputFile.length() <= 0) {
                return TransferResult.failure("CAPTURE_FALLBACK_FAILED", "降级截图文件为空");
            }

            Logger.warn("ScreenShotCaptureService 已使用降级路径完成截图");
            return TransferResult.success(outputFile.length(), true);
        } catch (Exception e) {
            Logger.warn("ScreenShotCaptureService captureByScreenrecordFallback 失败: " + e.getMessage());
            return TransferResult.failure("CAPTURE_FALLBACK_FAILED", e.getMessage());
        } finally {
            // Runs even after a normal exit; it is the only stop on the exception path, where the
            // process may still be running.
            if (process != null) {
                stopProcess(process);
            }
            if (fallbackFile != null && fallbackFile.exists()) {
                deleteQuietly(fallbackFile);
            }
        }
    }

    // ---------- 工具方法（停进程 / 目录 / 抽帧 / PNG 写入） ----------

    // 临时文件原子提交：优先 rename，失败则复制并落盘。
    public static boolean commitAtomic(File tempFile, File targetFile) {
        // An absent or empty temp file is never committed, so the target is never replaced by zero
        // bytes.
        if (!tempFile.exists() || tempFile.length() <= 0) {
            return false;
        }
        // The target is removed first because renameTo onto an existing file can fail on some
        // platforms.
        deleteQuietly(targetFile);
        if (tempFile.renameTo(targetFile)) {
            // Success is judged by the target's existence and size, not only by renameTo's return
            // value.
            return targetFile.exists() && targetFile.length() > 0;
        }

        // The copy path runs only when rename failed; the output stream truncates any partial
        // target.
        try (FileInputStream in = new FileInputStream(tempFile);
             FileOutputStream out = new FileOutputStream(targetFile, false)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // sync forces the copied bytes to storage before success is reported.
            out.getFD().sync();
            return targetFile.exists() && targetFile.length() > 0;
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder("ScreenShotCaptureService commitAtomic copy 失败: "));
            return false;
        }
    }

    // 静默删除（吞异常）。
    public static void deleteQuietly(File file) {
        try {
            if (file.exists()) {
                // The delete result is ignored, so callers that need the file gone must check
                // exists themselves.
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    // 通过 ProcessCompat 结束进程。
    public static void stopProcess(Process process) {
        // Every stop in this class goes through here with the same tags, so all stops share one
        // cleanup label.
        ProcessCompat.destroyProcess(process, "ScreenShotCaptureService", "screenshot_capture_cleanup");
    }

    // 确保目录存在（不存在则创建）。
    public static boolean ensureDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // An existing regular file in the place of the directory counts as failure, not success.
        if (dir.exists()) {
            return dir.isDirectory();
        }
        try {
            // mkdirs also creates missing parents; a false return means the directory could not be
            // made.
            return dir.mkdirs();
        } catch (Exception e) {
            GatewayUtils.logWarnException(e,
                    new StringBuilder("ScreenShotCaptureService 创建目录失败: ").append(dir).append(", "));
            return false;
        }
    }

    // 用 MediaMetadataRetriever 抽取首帧。
    public static Bitmap extractVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // 优先取 0 时刻最近的关键帧
            Bitmap frame = retriever.getFrameAtTime(0,
                    android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                // 取不到时退回默认取帧
                frame = retriever.getFrameAtTime();
            }
            return frame;
        } catch (Exception e) {
            Logger.warn("ScreenShotCaptureService extractVideoFrame 失败: " + e.getMessage());
            return null;
        } finally {
            try {
                // The retriever is released on every path, including after an exception in
                // setDataSource.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // Image 像素缓冲 -> 无 padding 的 Bitmap。
    public static Bitmap convertImage(Image image, int width, int height) {
        if (image.getPlanes() == null || image.getPlanes().length == 0) {
            return null;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        if (buffer == null) {
            return null;
        }
        // pixelStride is bytes per pixel and rowStride bytes per row; either being zero or
        // negative makes the layout unusable.
        int pixelStride = plane.getPixelStride();
        int rowStride = plane.getRowStride();
        if (pixelStride <= 0 || rowStride <= 0) {
            return null;
        }

        // For example, width 1080 with pixelStride 4 and rowStride 4352 gives rowPadding 32 and
        // paddedWidth 1080 + 8 = 1088.
        int rowPadding = rowStride - pixelStride * width;
        int paddedWidth = width + Math.max(0, rowPadding / pixelStride);
        // The bitmap is as wide as the padded rows so copyPixelsFromBuffer can take the buffer
        // byte for byte.
        Bitmap bitmap = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        if (paddedWidth == width) {
            return bitmap;
        }
        // Crops away the padding columns; the padded bitmap is recycled once the cropped copy
        // exists.
        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        bitmap.recycle();
        return cropped;
    }

    // 在 deadline 内反复 acquireLatestImage 直到拿到一帧。
    public static Image acquireLatestImage(ImageReader reader, int timeoutMs) {
        // The wait is clamped to at least 1 ms, so a zero or negative timeout still makes one
        // attempt.
        long deadline = SystemClock.uptimeMillis() + Math.max(1, timeoutMs);
        while (SystemClock.uptimeMillis() <= deadline) {
            try {
                // Exceptions from the reader are swallowed and treated like "no frame yet", so
                // they lead to a timeout rather than an error.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    return image;
                }
            } catch (Exception ignored) {
            }
            // 40 ms between attempts means at most about 163 attempts in a 6500 ms wait.
            SystemClock.sleep(40L);
        }
        return null;
    }

    // Bitmap 写 PNG 并生成结果。
    public static TransferResult encodeToResult(Bitmap bitmap, File outputFile, String path) {
        // path is only a label naming which overload produced the bitmap; it prefixes the error
        // messages.
        boolean encoded = writePng(bitmap, outputFile);
        if (!encoded) {
            return TransferResult.failure("CAPTURE_ENCODE_FAILED", path + " PNG 写入失败");
        }
        if (!outputFile.exists() || outputFile.length() <= 0) {
            return TransferResult.failure("CAPTURE_ENCODE_FAILED", path + " 截图文件为空");
        }
        // The false flag marks that no fallback was used.
        return TransferResult.success(outputFile.length(), false);
    }

    // Bitmap.compress() 写 PNG。
    public static boolean writePng(Bitmap bitmap, File outputFile) {
        try (FileOutputStream out = new FileOutputStream(outputFile, false)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            // sync runs before the compress result is returned, so any bytes written are on
            // storage by the time commitAtomic reads the file.
            out.getFD().sync();
            return ok;
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder("ScreenShotCaptureService writePng 失败: "));
            return false;
        }
    }
}
