/*
 * Persists gateway recovery material as one JSON file and offers read, save, clear and a redacted
 * status view. save checks the payload and builds a fixed set of fields. It keeps createdAtMs from
 * any existing file, writes a sibling .tmp file with fsync, then replaces the target by delete
 * plus rename. read returns null when the file is absent and throws on empty or malformed content.
 * readQuietly turns every failure into null for callers that only need presence or the
 * sharedAccess flag. save and clear are synchronized on the class; reads are not.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外网恢复凭证的持久化边界。
 * <p>
 * 该文件保存 recoveryToken，属于高敏凭证；读取接口默认脱敏，只有显式请求完整凭证时才返回 token。
 */
public final class RemoteGatewayRecoveryStore {

    private static final String TAG = "RemoteGatewayRecoveryStore";

    static final String DIR = "/data/local/tmp/valvivik-remote-recovery";

    /**
     * The file sits directly inside DIR, so clear can remove the directory once both the file and
     * its .tmp sibling are gone.
     */
    static final String FILE = DIR + "/recovery.json";

    private RemoteGatewayRecoveryStore() {
    }

    /**
     * 构造脱敏恢复状态；includeToken 为 true 且非共享访问时才附带 recoveryToken。
     */
    public static JSONObject buildInfo(boolean includeToken) throws IOException, JSONException {
        JSONObject response = new JSONObject();
        // The path is reported even when no recovery exists, so callers can show where the file is
        // expected.
        response.put("path", FILE);
        JSONObject recovery = read();
        if (recovery == null) {
            response.put("exists", false);
            return response;
        }
        response.put("exists", true);
        response.put("version", recovery.optInt("version", 1));
        response.put("memberId", recovery.optString("memberId", ""));
        response.put("tvDeviceId", recovery.optString("tvDeviceId", ""));
        response.put("appDeviceId", recovery.optString("appDeviceId", ""));
        // gatewayId falls back to tvDeviceId, the same default save applies when the payload has
        // no gatewayId.
        response.put("gatewayId", recovery.optString("gatewayId", recovery.optString("tvDeviceId", "")));
        response.put("deviceName", recovery.optString("deviceName", ""));
        response.put("credentialVersion", recovery.optLong("credentialVersion", 0));
        response.put("remoteServerBaseUrl", recovery.optString("remoteServerBaseUrl", ""));
        if (recovery.optJSONObject("tls") != null) {
            response.put("tls", recovery.optJSONObject("tls"));
        }
        String token = recovery.optString("recoveryToken", "");
        // hasRecoveryToken tells callers whether a token exists without exposing it; an empty
        // string counts as no token.
        response.put("hasRecoveryToken", !token.isEmpty());
        // The token is returned only when asked for and the stored record is not shared access; a
        // missing sharedAccess flag counts as not shared. An empty stored token is still put as an
        // empty string.
        if (includeToken && !recovery.optBoolean("sharedAccess", false)) {
            response.put("recoveryToken", token);
        }
        response.put("createdAtMs", recovery.optLong("createdAtMs", 0));
        response.put("updatedAtMs", recovery.optLong("updatedAtMs", 0));
        return response;
    }

    /**
     * 删除恢复凭证文件及其临时文件，并尝试移除空目录。
     */
    public static synchronized boolean clear() {
        File primary = new File(FILE);
        // A file that does not exist counts as cleared; false comes only from a failed delete of
        // an existing file.
        boolean primaryReady = !primary.exists() || primary.delete();
        File temp = new File(FILE + ".tmp");
        boolean tempReady = !temp.exists() || temp.delete();
        if (!primaryReady || !tempReady) {
            Logger.warn(TAG + " 恢复凭证清理不完整 fileOk=" + primaryReady + " tempOk=" + tempReady);
        }
        File directory = new File(DIR);
        // File.delete fails on a non-empty directory, so any other file keeps the directory in
        // place; that result is ignored and does not affect the return value.
        if (directory.exists()) {
            directory.delete();
        }
        return primaryReady && tempReady;
    }

    public static boolean isSharedAccess() {
        // Any read or parse failure yields false instead of an exception.
        JSONObject recovery = readQuietly();
        return recovery != null && recovery.optBoolean("sharedAccess", false);
    }

    /**
     * 读取完整恢复材料；文件不存在时返回 null。
     */
    public static JSONObject read() throws IOException, JSONException {
        File file = new File(FILE);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The size is taken once. The loop stops at that many bytes or at end of stream, and
            // only the bytes actually read are decoded.
            int length = (int) file.length();
            byte[] data = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = in.read(data, offset, length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            String raw = new String(data, 0, offset, StandardCharsets.UTF_8);
            // Whitespace-only content throws instead of returning null, so an empty file is
            // reported differently from a missing one.
            if (raw.trim().isEmpty()) {
                throw new IllegalStateException("recovery 文件为空");
            }
            // Content that is not a JSON object surfaces as JSONException to the caller.
            return new JSONObject(raw);
        }
    }

    private static JSONObject readQuietly() {
        try {
            return read();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 原子保存恢复凭证：先写临时文件，再替换正式文件。
     */
    public static synchronized void save(JSONObject payload) throws IOException, JSONException {
        if (payload == null) {
            throw new IllegalArgumentException("recovery 不能为空");
        }
        // memberId and tvDeviceId are required after trimming and stored trimmed; appDeviceId may
        // be empty.
        String memberId = payload.optString("memberId", "").trim();
        String deviceId = payload.optString("tvDeviceId", "").trim();
        String appDeviceId = payload.optString("appDeviceId", "").trim();
        if (memberId.isEmpty()) {
            throw new IllegalArgumentException("memberId 不能为空");
        }
        if (deviceId.isEmpty()) {
            throw new IllegalArgumentException("tvDeviceId 不能为空");
        }
        long now = System.currentTimeMillis();
        // The document is rebuilt from named fields only, so any other keys in the payload are
        // dropped.
        JSONObject document = new JSONObject();
        JSONObject previous = readQuietly();
        // A missing or unreadable previous file resets createdAtMs to now. Example: stored
        // createdAtMs 1000 and now 5000 give createdAtMs 1000 and updatedAtMs 5000.
        long createdAt = previous == null ? now : previous.optLong("createdAtMs", now);
        document.put("version", payload.optInt("version", 1));
        // sharedAccess defaults to false, so saving a payload without the flag clears shared
        // status.
        document.put("sharedAccess", payload.optBoolean("sharedAccess", false));
        // deviceAccess is kept only when it is a JSON object; any other value is dropped.
        if (payload.optJSONObject("deviceAccess") != null) {
            document.put("deviceAccess", payload.getJSONObject("deviceAccess"));
        }
        document.put("memberId", memberId);
        document.put("tvDeviceId", deviceId);
        document.put("appDeviceId", appDeviceId);
        document.put("gatewayId", payload.optString("gatewayId", deviceId));
        document.put("deviceName", payload.optString("deviceName", ""));
        document.put("recoveryToken", payload.optString("recoveryToken", ""));
        document.put("credentialVersion", payload.optLong("credentialVersion", 0));
        document.put("remoteServerBaseUrl", payload.optString("remoteServerBaseUrl", ""));
        JSONObject tls = payload.optJSONObject("tls");
        if (tls != null) {
            document.put("tls", tls);
        }
        document.put("createdAtMs", createdAt);
        document.put("updatedAtMs", now);

        File directory = new File(DIR);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("创建恢复目录失败: " + DIR);
        }
        File temp = new File(FILE + ".tmp");
        File target = new File(FILE);
        // flush and sync push the temp contents to storage before the rename makes them the
        // recovery file.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(document.toString(2).getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        }
        // The old file is deleted first so renameTo can take its place. If either step fails, save
        // throws and the .tmp file stays behind; clear also removes it.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("删除旧恢复文件失败: " + FILE);
        }
        if (!temp.renameTo(target)) {
            throw new IllegalStateException("写入恢复文件失败: " + FILE);
        }
        // Clearing read and write for everyone, then granting them to the owner only, leaves the
        // file owner-only read/write. The return values of these calls are ignored.
        target.setReadable(false, false);
        target.setWritable(false, false);
        target.setReadable(true, true);
        target.setWritable(true, true);
        // These calls add owner read, write and execute on the directory; they do not remove
        // permissions already granted to others.
        directory.setReadable(true, true);
        directory.setWritable(true, true);
        directory.setExecutable(true, true);
        // Only tvDeviceId is logged, never the token.
        Logger.info(TAG + " 恢复凭证已保存: tvDeviceId=" + deviceId);
    }
}
