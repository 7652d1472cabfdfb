package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Reads and writes the remote-access desired state (on/off) kept in RuntimePaths' access state file. */
public final class GatewayAccessStateStore {
    private static final String TAG = "GatewayAccessStateStore";

    /**
     * UNSET means no state was ever written, or the file cannot be read.
     */
    public enum DesiredState {
        ENABLED,
        DISABLED,
        UNSET
    }

    private GatewayAccessStateStore() {
    }

    public static synchronized DesiredState read() {
        File file = new File(RuntimePaths.get().getGatewayAccessStateFile());
        if (!file.isFile()) {
            return DesiredState.UNSET;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            JSONObject state = new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8));
            if (!state.has("enabled")) {
                return DesiredState.UNSET;
            }
            return state.getBoolean("enabled") ? DesiredState.ENABLED : DesiredState.DISABLED;
        } catch (Exception e) {
            Logger.warn(TAG + " 读取外网访问期望状态失败: " + e.getMessage());
            return DesiredState.UNSET;
        }
    }

    /**
     * Writes to a temp file and renames it over the state file. Returns false when the state could
     * not be persisted.
     */
    public static synchronized boolean write(boolean enabled, String source) {
        File target = new File(RuntimePaths.get().getGatewayAccessStateFile());
        File temp = new File(target.getPath() + ".tmp");
        try {
            File directory = target.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("创建目录失败: " + directory);
            }
            JSONObject state = new JSONObject();
            state.put("enabled", enabled);
            state.put("source", source == null ? "" : source);
            state.put("updatedAtMs", System.currentTimeMillis());
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(state.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.getFD().sync();
            }
            if (!temp.renameTo(target)) {
                if (target.exists() && !target.delete()) {
                    throw new IllegalStateException("删除旧状态文件失败: " + target);
                }
                if (!temp.renameTo(target)) {
                    throw new IllegalStateException("写入状态文件失败: " + target);
                }
            }
            Logger.info(TAG + " 外网访问期望状态=" + (enabled ? "开启" : "关闭") + " source=" + source);
            return true;
        } catch (Exception e) {
            temp.delete();
            Logger.warn(TAG + " 保存外网访问期望状态失败 source=" + source + ": " + e.getMessage());
            return false;
        }
    }
}
