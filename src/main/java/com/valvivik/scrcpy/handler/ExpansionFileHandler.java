/*
 * Deploys up to two OBB expansion files for a package that `pm path` reports as installed. handle
 * validates the request and runs deployOne for each file spec, then sends one success reply whose
 * "complete" flag is true only when every file succeeded. A failing file records its error in its
 * own result and does not stop the others. deployOne checks name, size and SHA-256 of the staging
 * file and writes it under the shared Android/obb directory. It copies to a synced temp file,
 * hashes the copy again, moves any existing file aside as a backup and renames the temp into
 * place.
 */
package com.valvivik.scrcpy.handler;

import android.os.Environment;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/** 校验 staging 中的 OBB 文件，并将其替换到共享存储 Android/obb 下的目标位置。 */
public final class ExpansionFileHandler implements MessageHandler {
    private static final String TAG = "ExpansionFileHandler";
    private static final int MAX_FILES = 2;
    /**
     * The limit is 10 GiB, which is 10,737,418,240 bytes; the long literals keep the product from
     * overflowing int.
     */
    private static final long MAX_FILE_BYTES = 10L * 1024L * 1024L * 1024L;
    /**
     * Extra free space, 256 MiB, that the target volume must have beyond the file size.
     */
    private static final long SPACE_MARGIN_BYTES = 256L * 1024L * 1024L;

    @Override
    public void handle(MessageContext ctx) {
        JSONObject req = ctx.request;
        String packageName = req.optString("packageName", "");
        JSONArray files = req.optJSONArray("files");
        // The whole request is refused before any file is touched, for example when "files" is
        // missing, is not an array, is empty, or has three entries.
        if (!ExpansionFilePolicy.isValidPackageName(packageName) || files == null
                || files.length() == 0 || files.length() > MAX_FILES) {
            ctx.replyError("EXPANSION_REQUEST_INVALID", "OBB 部署参数非法");
            return;
        }
        if (!isPackageInstalled(packageName)) {
            ctx.replyError("PACKAGE_IDENTITY_UNVERIFIED", "目标应用尚未安装，拒绝写入 OBB");
            return;
        }
        JSONArray results = new JSONArray();
        boolean success = true;
        // Results keep request order, one entry per spec, and the loop continues after a failure
        // so every file gets a result.
        for (int index = 0; index < files.length(); index++) {
            JSONObject result = deployOne(packageName, files.optJSONObject(index));
            results.put(result);
            if (!result.optBoolean("success", false)) {
                success = false;
            }
        }
        try {
            JSONObject response = new JSONObject();
            response.put("complete", success);
            response.put("packageName", packageName);
            response.put("results", results);
            response.put("message", success ? "OBB 部署成功" : "部分 OBB 部署失败");
            ctx.replySuccess(response);
        } catch (Exception error) {
            ctx.replyError("EXPANSION_DEPLOY_FAILED", "构建 OBB 响应失败");
        }
    }

    /**
     * Always returns the same result object carrying fileName. Success adds status
     * "already_present" or "deployed", and failure adds errorCode and message. A non-object entry
     * gives a null spec, whose empty strings and size -1 fail validation.
     */
    private JSONObject deployOne(String packageName, JSONObject spec) {
        JSONObject result = new JSONObject();
        String fileName = spec == null ? "" : spec.optString("fileName", "");
        try {
            result.put("fileName", fileName);
            String stagingPath = spec == null ? "" : spec.optString("stagingPath", "");
            // Lowercased so an uppercase digest can equal the lowercase hex that sha256()
            // produces.
            String expectedSha = spec == null ? "" : spec.optString("sha256", "").toLowerCase(Locale.ROOT);
            long expectedSize = spec == null ? -1L : spec.optLong("size", -1L);
            // Size must lie in 0..MAX_FILE_BYTES inclusive, and the digest must be exactly 64 hex
            // characters.
            if (!ExpansionFilePolicy.isValidObbName(fileName, packageName)
                    || !expectedSha.matches("^[0-9a-f]{64}$")
                    || expectedSize < 0L || expectedSize > MAX_FILE_BYTES) {
                return failure(result, "EXPANSION_REQUEST_INVALID", "OBB 文件参数非法");
            }
            // Any SecurityException from path resolution here or in resolveTarget is caught below
            // and reported as EXPANSION_PATH_UNSAFE.
            File source = SharedFilePathPolicy.resolveAllowedFile(stagingPath);
            // Cheap checks come first, so a wrong length is rejected without reading the whole
            // file to hash it.
            if (!source.isFile() || !source.getName().toLowerCase(Locale.ROOT).endsWith(".obb")
                    || source.length() != expectedSize) {
                return failure(result, "EXPANSION_SOURCE_INVALID", "OBB staging 文件无效");
            }
            if (!expectedSha.equals(sha256(source))) {
                return failure(result, "EXPANSION_CHECKSUM_MISMATCH", "OBB staging 摘要不一致");
            }

            // Despite its name, this is the final OBB file path, and parent is the package
            // directory that holds it.
            File directory = ExpansionFilePolicy.resolveTarget(
                    Environment.getExternalStorageDirectory(), packageName, fileName);
            File parent = directory.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                return failure(result, "EXPANSION_DEPLOY_FAILED", "无法创建 OBB 目录");
            }
            // If an identical file is already in place, nothing is rewritten; the staging copy is
            // removed and the result reports already_present.
            if (directory.isFile() && expectedSize == directory.length()
                    && expectedSha.equals(sha256(directory))) {
                deleteBestEffort(source);
                result.put("success", true);
                result.put("status", "already_present");
                return result;
            }
            // A usable value of 0 skips the check. Otherwise, for example, a 1 GiB file needs at
            // least 1.25 GiB free.
            long usable = parent.getUsableSpace();
            if (usable > 0L && usable < expectedSize + SPACE_MARGIN_BYTES) {
                return failure(result, "INSUFFICIENT_REMOTE_SPACE", "共享存储空间不足");
            }
            // A random token gives this deployment its own hidden temp and backup names. They sit
            // in the same directory as the target, so the later renames stay on one filesystem.
            String token = UUID.randomUUID().toString();
            File temp = new File(parent, ".valvivik-" + token + ".tmp");
            File backup = new File(parent, ".valvivik-" + token + ".bak");
            // A partial temp file is removed and the error rethrown, ending in the generic catch
            // as EXPANSION_DEPLOY_FAILED.
            try {
                copyAndSync(source, temp);
            } catch (IOException error) {
                deleteBestEffort(temp);
                throw error;
            }
            // The copy is verified as actually written before it replaces anything.
            if (temp.length() != expectedSize || !expectedSha.equals(sha256(temp))) {
                deleteBestEffort(temp);
                return failure(result, "EXPANSION_CHECKSUM_MISMATCH", "OBB 发布前校验失败");
            }
            // The old file is renamed aside rather than deleted, so it can be put back if
            // publishing the new one fails.
            boolean hadOriginal = directory.exists();
            if (hadOriginal && !directory.renameTo(backup)) {
                deleteBestEffort(temp);
                return failure(result, "EXPANSION_DEPLOY_FAILED", "无法保留旧 OBB");
            }
            if (!temp.renameTo(directory)) {
                if (hadOriginal) {
                    backup.renameTo(directory);
                }
                deleteBestEffort(temp);
                return failure(result, "EXPANSION_DEPLOY_FAILED", "无法发布新 OBB");
            }
            // Backup and staging source are deleted only after the new file is in place.
            deleteBestEffort(backup);
            deleteBestEffort(source);
            result.put("success", true);
            result.put("status", "deployed");
            Logger.info("ExpansionFileHandler OBB 发布成功 package="
                    + packageName + " file=" + fileName + " bytes=" + expectedSize);
            return result;
        } catch (SecurityException error) {
            Logger.warn("ExpansionFileHandler OBB 安全校验失败 file="
                    + fileName + ": " + error.getMessage());
            return failure(result, "EXPANSION_PATH_UNSAFE", "OBB 路径安全校验失败");
        } catch (Throwable error) {
            Logger.error("ExpansionFileHandler OBB 发布异常 file=" + fileName, error);
            return failure(result, "EXPANSION_DEPLOY_FAILED",
                    "OBB 部署异常: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Copies in 1 MiB chunks. The buffered stream is flushed before the descriptor sync, so every
     * byte reaches the file before it is forced to storage and verified.
     */
    private static void copyAndSync(File source, File target) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(source));
             FileOutputStream fileOut = new FileOutputStream(target);
             BufferedOutputStream output = new BufferedOutputStream(fileOut)) {
            int count;
            // read returns -1 at end of stream; zero-length reads are skipped.
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    output.write(buffer, 0, count);
                }
            }
            output.flush();
            fileOut.getFD().sync();
        }
    }

    /**
     * Null or missing files are ignored; a failed delete is only logged and never fails the
     * deployment.
     */
    private static void deleteBestEffort(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Logger.warn("ExpansionFileHandler 临时文件清理失败: " + file.getName());
        }
    }

    /**
     * Writes onto the caller's result, so fields already set, such as fileName, stay in the reply.
     */
    private static JSONObject failure(JSONObject result, String code, String message) {
        try {
            result.put("success", false);
            result.put("errorCode", code);
            result.put("message", message);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Runs "pm path <package>" with stderr merged and drains its output so the child cannot block
     * on a full pipe. Exit code 0 means installed, and any exception counts as not installed.
     */
    private static boolean isPackageInstalled(String packageName) {
        try {
            Process process = new ProcessBuilder("pm", "path", packageName)
                    .redirectErrorStream(true)
                    .start();
            byte[] drain = new byte[1024];
            while (process.getInputStream().read(drain) >= 0) {
                // drain
            }
            return process.waitFor() == 0;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Streams the file in 1 MiB chunks and returns 64 lowercase hex characters, two per digest
     * byte; byte 0x0A becomes "0a".
     */
    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02x", value));
        }
        return output.toString();
    }
}
