/*
 * Answers a batch icon request by sending a separate binary frame for each requested package over
 * the request's connection, instead of one combined reply. Each icon is looked up under a
 * per-package lock. It is read from the disk cache when a usable file exists; otherwise it is
 * fetched from AppManager and written back through a temporary file. Every frame carries length
 * prefixes for the name and the PNG, so the client can split a frame without parsing the image.
 */
package com.valvivik.scrcpy.handler;

import app.listing.AppManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.lifecycle.LogHelper;

import com.valvivik.scrcpy.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

/**
 * 批量获取应用图标处理器（二进制模式）
 * 每个图标单独发送 BLOB 帧：0x01 0x01 + pkg_name_len(2B) + pkg_name(bytes) + icon_len(4B) + icon_data
 * 无图标时 icon_len=0。
 *
 * <p><b>缓存优先：</b>
 * 缓存目录 {@code /data/local/tmp/valvivik/icons/} 下存在 {@code <pkg>.png} 时直接读取；
 * 缓存未命中时走 {@code AppManager.getAppIconPng(pkg)}，
 * 拿到 PNG 后顺手写入缓存（{@code .tmp} 原子 rename 避免半写坏文件）。
 */
public class AppIconsBinHandler implements MessageHandler {
    private static final String TAG = "AppIconsBinHandler";

    private static final int DEFAULT_ICON_MAX_WIDTH = 128;
    private static final String VALVIVIK_DIR = "/data/local/tmp/valvivik";
    private static final String ICONS_CACHE_DIR = VALVIVIK_DIR + "/icons";
    /** 单文件大小上限：拒绝损坏/过大的 PNG（512KB） */
    private static final int MAX_CACHE_FILE_SIZE = 512 * 1024;

    @Override
    public void handle(MessageContext ctx) {
        // optJSONArray yields null when the key is absent or not an array, and that case is
        // rejected with an error reply just like an empty array.
        JSONArray packagesArray = ctx.request.optJSONArray("packages");

        if (packagesArray == null || packagesArray.length() == 0) {
            Logger.warn(TAG + ": packages 为空");
            ctx.replyError("packages is empty");
            return;
        }

        int count = packagesArray.length();
        Logger.info(TAG + ": 处理 " + count + " 个应用图标请求");

        // 每个图标单独发送 BLOB 帧
        for (int i = 0; i < count; i++) {
            String packageName = packagesArray.optString(i);
            // Blank entries are skipped without a frame, so the client can receive fewer frames
            // than requested entries.
            if (packageName == null || packageName.isEmpty()) {
                continue;
            }
            try {
                byte[] iconBytes = getIconBytesWithCache(packageName);
                byte[] frame;
                if (iconBytes != null && iconBytes.length > 0) {
                    frame = buildBinaryIconFrame(packageName, iconBytes);
                } else {
                    // 无图标时也发送 icon_len=0 的帧
                    frame = buildBinaryIconFrame(packageName, new byte[0]);
                }
                if (frame != null && frame.length > 0) {
                    ctx.connection.sendBinary(frame);
                }
            } catch (Throwable t) {
                Logger.warn(TAG + ": 获取图标失败 " + packageName + ": " + t.getMessage());
            }
        }

        // count is the number of requested entries, not the number of frames actually sent.
        Logger.info(TAG + ": 已发送 " + count + " 个图标帧");
    }

    // ========== 缓存逻辑 ==========

    /**
     * 获取图标字节：缓存命中优先读磁盘，未命中走 AppManager 提取后回写缓存。
     * <p>使用 {@code packageName.intern()} 作为同步监视器，
     * 确保同一 package 的并发请求在此方法内串行化，
     * 后到的请求可直接复用磁盘缓存。
     */
    private byte[] getIconBytesWithCache(String packageName) {
        synchronized (packageName.intern()) {
            // A name that fails this check still gets its icon but bypasses the cache for both
            // reading and writing.
            boolean safeForFile = isPackageNameSafeForFile(packageName);

            if (safeForFile) {
                File cacheFile = new File(ICONS_CACHE_DIR, packageName + ".png");
                if (cacheFile.exists()) {
                    // An empty, oversized or short-read file gives null here, so extraction runs
                    // again and its result overwrites the file.
                    byte[] cached = readCacheFile(cacheFile);
                    if (cached != null) {
                        Logger.debug(TAG + ": 缓存命中 " + packageName);
                        return cached;
                    }
                }
            }

            Logger.debug(TAG + ": 缓存未命中 " + packageName);
            // A null or empty result is returned as is and never cached, so the next request tries
            // extraction again.
            byte[] iconBytes = AppManager.INSTANCE.getAppIconPng(packageName);
            if (iconBytes != null && iconBytes.length > 0 && safeForFile) {
                writeCacheFile(packageName, iconBytes);
            }
            return iconBytes;
        }
    }

    /**
     * "com.example.app" passes, while "../x" or "a/b" fail because of a forbidden sequence.
     */
    private static boolean isPackageNameSafeForFile(String packageName) {
        if (packageName == null) return false;
        // 拒绝含 ".." 或路径分隔符的包名，防止路径穿越
        return !packageName.contains("..")
            && !packageName.contains("/")
            && !packageName.contains("\\");
    }

    private byte[] readCacheFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int len = (int) file.length();
            // Empty files and files over MAX_CACHE_FILE_SIZE are rejected before the buffer is
            // allocated.
            if (len <= 0 || len > MAX_CACHE_FILE_SIZE) {
                return null; // 损坏/过大，当作未命中重新提取
            }
            byte[] buf = new byte[len];
            int read = 0;
            // read may return fewer bytes than requested, so this loops until the buffer is full;
            // an early end of stream leaves read short and yields null.
            while (read < len) {
                int n = fis.read(buf, read, len - read);
                if (n <= 0) break;
                read += n;
            }
            return read == len ? buf : null;
        } catch (IOException e) {
            Logger.warn(TAG + ": 读缓存失败 " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * 写缓存文件（原子：先 {@code .tmp} 再 {@link File#renameTo}）。
     * <ul>
     *   <li>写期间留下的 .tmp 不会被下次 readCacheFile 找到，避免读到半写的文件。</li>
     *   <li>rename 失败时清理 .tmp，避免磁盘上残留碎片。</li>
     * </ul>
     */
    private void writeCacheFile(String packageName, byte[] data) {
        File dir = new File(ICONS_CACHE_DIR);
        // If the directory can't be created, caching is skipped, but getIconBytesWithCache still
        // returns the icon.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.warn(TAG + ": 创建缓存目录失败 " + ICONS_CACHE_DIR);
            return;
        }
        File target = new File(dir, packageName + ".png");
        File tmp = new File(dir, packageName + ".png.tmp");

        // Any leftover .tmp from an earlier attempt is deleted before writing.
        deleteQuietly(tmp);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            Logger.warn(TAG + ": 写缓存临时文件失败 " + packageName + ": " + e.getMessage());
            deleteQuietly(tmp);
            return;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) {}
            }
        }

        // On rename failure any previous target file is left untouched and only the temp file is
        // removed.
        if (!tmp.renameTo(target)) {
            Logger.warn(TAG + ": 缓存 rename 失败 " + packageName + "，删除 .tmp");
            deleteQuietly(tmp);
        }
    }

    /**
     * Swallows every exception so cleanup never masks the error that led to it; the delete result
     * is ignored.
     */
    private static void deleteQuietly(File f) {
        if (f == null) return;
        try {
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 构建二进制 ICON 帧：0x01 0x01 + pkg_name_len(uint16) + pkg_name + icon_len(uint32) + icon_data
     */
    private byte[] buildBinaryIconFrame(String packageName, byte[] iconBytes) {
        try {
            // The name length is counted in UTF-8 bytes, not in chars, so a non-ASCII name is
            // measured by its encoded size.
            byte[] nameBytes = packageName.getBytes("UTF-8");
            int nameLen = nameBytes.length;
            int iconLen = iconBytes != null ? iconBytes.length : 0;

            // Header and length fields take 8 bytes: a 15-byte name with a 1000-byte icon gives 1
            // + 1 + 2 + 15 + 4 + 1000 = 1023.
            int totalLen = 1 + 1 + 2 + nameLen + 4 + iconLen;
            byte[] frame = new byte[totalLen];
            int offset = 0;

            // [0] 帧头 0x01
            frame[offset++] = 0x01;
            // [1] 帧头 0x01
            frame[offset++] = 0x01;
            // [2-3] 包名长度（uint16 大端序）
            frame[offset++] = (byte) ((nameLen >> 8) & 0xFF);
            // Low byte; for nameLen 15 the two length bytes are 0x00 0x0F.
            frame[offset++] = (byte) (nameLen & 0xFF);
            // 包名
            System.arraycopy(nameBytes, 0, frame, offset, nameLen);
            offset += nameLen;
            // 图标长度（uint32 大端序）
            frame[offset++] = (byte) ((iconLen >> 24) & 0xFF);
            // Across these four bytes, iconLen 1000 (0x3E8) is written as 0x00 0x00 0x03 0xE8.
            frame[offset++] = (byte) ((iconLen >> 16) & 0xFF);
            frame[offset++] = (byte) ((iconLen >> 8) & 0xFF);
            frame[offset++] = (byte) (iconLen & 0xFF);
            // PNG 数据
            if (iconLen > 0) {
                System.arraycopy(iconBytes, 0, frame, offset, iconLen);
            }

            return frame;
        } catch (Exception e) {
            LogHelper.error(e, new StringBuilder(TAG + ": 构建图标帧失败: "));
            // handle sends only non-empty frames, so this empty array means nothing is sent for
            // this package.
            return new byte[0];
        }
    }
}
