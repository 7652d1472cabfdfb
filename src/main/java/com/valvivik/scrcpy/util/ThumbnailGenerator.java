/*
 * Turns a file path into thumbnail bytes. It first checks that the path is an existing, readable,
 * regular file, then chooses a handler by lowercased extension. Images are decoded with
 * subsampling, videos yield one frame through MediaMetadataRetriever, and APKs yield their icon
 * through PackageManager. Images and frames are scaled down to maxWidth while keeping their aspect
 * ratio and are encoded as JPEG, while icons are encoded as PNG. Failures at each stage are logged
 * and returned as null rather than thrown. The only mutable state is the lazily created instance;
 * the extension sets are only read after class initialisation.
 */
package com.valvivik.scrcpy.util;

import app.util.GatewayUtils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 缩略图生成器。
 *
 * <p>按扩展名分类：
 * <ul>
 *   <li>{@link ThumbnailTaskExecutor.TaskType#IMAGE} —— jpg / jpeg / png / gif / webp / bmp：解码并按尺寸缩图</li>
 *   <li>{@link ThumbnailTaskExecutor.TaskType#APK} —— apk：通过 PackageManager 取 APK 图标</li>
 *   <li>{@link ThumbnailTaskExecutor.TaskType#VIDEO} —— mp4 / avi / mkv / mov / 3gp / webm / flv / wmv：抽一帧 bitmap</li>
 *   <li>{@link ThumbnailTaskExecutor.TaskType#UNSUPPORTED} —— 其它：返回 null</li>
 * </ul>
 *
 * <p><b>线程安全</b>：本类是无状态工具，可在任意线程调用。
 * 真正的"任务并发控制"由 {@link ThumbnailTaskExecutor} 提供。
 */
public class ThumbnailGenerator {

    private static final String TAG = "ThumbnailGenerator";
    /**
     * Created on the first getInstance call.
     */
    private static ThumbnailGenerator instance;

    // 支持的图片格式扩展名
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp"
    ));

    // 支持的视频格式扩展名
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "avi", "mkv", "mov", "3gp", "webm", "flv", "wmv"
    ));

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ThumbnailGenerator() {
    }

    public static ThumbnailGenerator getInstance() {
        if (instance == null) {
            instance = new ThumbnailGenerator();
        }
        return instance;
    }

    /**
     * 获取文件缩略图字节数组
     *
     * @param filePath 文件完整路径
     * @param maxWidth 缩略图最大宽度（像素）
     * @return 缩略图数据，图片和视频为 JPEG，APK 为 PNG，不支持的格式返回 null
     */
    public byte[] getThumbnail(String filePath, int maxWidth) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        File file = new File(filePath);
        // isFile also rejects directories, so a folder named "x.mp4" returns null here.
        if (!file.exists() || !file.isFile()) {
            Logger.debug(TAG + ": 文件不存在: " + filePath);
            return null;
        }

        if (!file.canRead()) {
            Logger.debug(TAG + ": 文件无读取权限，跳过: " + filePath);
            return null;
        }

        // Type selection is by extension only; file content is never sniffed at this point.
        ThumbnailTaskExecutor.TaskType type = getType(filePath);
        try {
            switch (type) {
                case APK:
                    return getApkIcon(filePath, maxWidth);
                case IMAGE:
                    return getImageThumbnail(filePath, maxWidth);
                case VIDEO:
                    return getVideoThumbnail(filePath, maxWidth);
                case UNSUPPORTED:
                default:
                    return null;
            }
        } catch (Exception e) {
            GatewayUtils.logError(e, GatewayUtils.newBuilder(TAG + ": 生成缩略图失败: ", filePath, ", "));
            return null;
        }
    }

    /**
     * 获取任务类型（由文件扩展名决定）。空/无扩展名/未在白名单内一律返回 {@link ThumbnailTaskExecutor.TaskType#UNSUPPORTED}。
     */
    public ThumbnailTaskExecutor.TaskType getType(String filePath) {
        if (filePath == null) {
            return ThumbnailTaskExecutor.TaskType.UNSUPPORTED;
        }
        // getExtension never returns null, so lowercasing is always possible. Locale.ROOT keeps
        // "GIF" mapping to "gif" even under locales with special case rules.
        String extension = getExtension(filePath).toLowerCase(java.util.Locale.ROOT);
        if (extension.equals("apk")) {
            return ThumbnailTaskExecutor.TaskType.APK;
        }
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return ThumbnailTaskExecutor.TaskType.IMAGE;
        }
        if (VIDEO_EXTENSIONS.contains(extension)) {
            return ThumbnailTaskExecutor.TaskType.VIDEO;
        }
        return ThumbnailTaskExecutor.TaskType.UNSUPPORTED;
    }

    /**
     * 检查文件是否支持缩略图生成。等价于 {@code getType(filePath) != UNSUPPORTED}。
     */
    public boolean isSupported(String filePath) {
        return getType(filePath) != ThumbnailTaskExecutor.TaskType.UNSUPPORTED;
    }

    /**
     * Takes the text after the last dot anywhere in the path. For example, "a.tar.gz" gives "gz",
     * "name." gives "", and "/sdcard/dir.d/file" gives "d/file", which matches no set and so is
     * UNSUPPORTED.
     */
    private String getExtension(String filePath) {
        int lastDot = filePath.lastIndexOf('.');
        if (lastDot < 0 || lastDot == filePath.length() - 1) {
            return "";
        }
        return filePath.substring(lastDot + 1);
    }

    /**
     * 获取图片缩略图
     */
    private byte[] getImageThumbnail(String filePath, int maxWidth) {
        try {
            // 1. 先解码图片尺寸（不加载像素）
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass reads the header without allocating pixels. It gives the
            // original width needed to choose a sample size before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // BitmapFactory reports non-positive sizes when the header cannot be parsed, for
            // example for a truncated or mislabelled file.
            if (originalWidth <= 0 || originalHeight <= 0) {
                Logger.debug(TAG + ": 无法获取图片尺寸: " + filePath);
                return null;
            }

            // 2. 计算采样率
            options.inSampleSize = calculateInSampleSize(originalWidth, maxWidth);

            // 3. 实际解码
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and has no alpha channel; JPEG output keeps no
            // transparency anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565; // 节省内存

            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null) {
                Logger.debug(TAG + ": 无法解码图片: " + filePath);
                return null;
            }

            // 4. 进一步缩放到目标尺寸
            if (bitmap.getWidth() > maxWidth) {
                // Example: 500x375 gives a scale of 0.6 and a height of 225, with the fractional
                // part truncated.
                float scale = (float) maxWidth / bitmap.getWidth();
                int newHeight = (int) (bitmap.getHeight() * scale);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
                // createScaledBitmap may return the same object, and recycling it then would
                // destroy the bitmap about to be encoded.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            // 5. 压缩为 JPEG 字节数组
            return bitmapToJpeg(bitmap, 85);

        } catch (Exception e) {
            GatewayUtils.logError(e, GatewayUtils.newBuilder(TAG + ": 获取图片缩略图失败: ", filePath, ", "));
            return null;
        }
    }

    /**
     * 计算采样率
     */
    private int calculateInSampleSize(int originalWidth, int requestedWidth) {
        if (originalWidth <= requestedWidth) {
            return 1;
        }
        return originalWidth / requestedWidth;
    }

    /**
     * 获取视频缩略图（取关键帧）
     */
    private byte[] getVideoThumbnail(String filePath, int maxWidth) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // 获取第一帧（时间点 0）
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                // 尝试获取任意帧
                bitmap = retriever.getFrameAtTime();
            }

            if (bitmap == null) {
                Logger.debug(TAG + ": 无法获取视频帧: " + filePath);
                return null;
            }

            // 缩放到目标尺寸
            if (bitmap.getWidth() > maxWidth) {
                float scale = (float) maxWidth / bitmap.getWidth();
                int newHeight = (int) (bitmap.getHeight() * scale);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            return bitmapToJpeg(bitmap, 80);

        } catch (Exception e) {
            Logger.error(TAG + ": 获取视频缩略图失败: " + filePath + ", " + e.getMessage());
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 获取 APK 图标
     */
    private byte[] getApkIcon(String apkPath, int maxWidth) {
        try {
            // FakeContext.get is called twice, so both calls must return a usable context for the
            // icon lookup to proceed.
            if (FakeContext.get() == null) {
                Logger.error(TAG + ": FakeContext 不可用");
                return null;
            }

            PackageManager pm = FakeContext.get().getPackageManager();
            if (pm == null) {
                Logger.error(TAG + ": PackageManager 不可用");
                return null;
            }

            // 获取 APK 包信息
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                Logger.debug(TAG + ": 无法解析 APK: " + apkPath);
                return null;
            }

            // 设置 ApplicationInfo 的路径以加载图标
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Both source paths are pointed at the archive so that getApplicationIcon loads the
            // icon resources from this file.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;

            // 获取应用图标
            Drawable icon = pm.getApplicationIcon(appInfo);
            if (icon == null) {
                return null;
            }

            return drawableToPng(icon, maxWidth);

        } catch (Exception e) {
            GatewayUtils.logError(e, GatewayUtils.newBuilder(TAG + ": 获取 APK 图标失败: ", apkPath, ", "));
            return null;
        }
    }

    /**
     * Bitmap 转 JPEG 字节数组
     */
    private byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG + ": Bitmap 转 JPEG 失败: "));
            return null;
        }
    }

    /**
     * Drawable 转 PNG 字节数组
     */
    private byte[] drawableToPng(Drawable drawable, int maxWidth) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            // 创建 Bitmap 并绘制 Drawable
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            if (width <= 0) width = 96;
            if (height <= 0) height = 96;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        // 缩放
        if (bitmap.getWidth() > maxWidth) {
            float scale = (float) maxWidth / bitmap.getWidth();
            int newHeight = (int) (bitmap.getHeight() * scale);
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG + ": Drawable 转 PNG 失败: "));
            return null;
        }
    }
}
