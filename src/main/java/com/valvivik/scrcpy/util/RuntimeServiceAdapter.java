package com.valvivik.scrcpy.util;

/**
 * 通过 settings 读写一项影响 APK 安装校验的全局设置；kind 6 为 adb 安装校验开关，7 为包校验器总开关。
 */
public final class RuntimeServiceAdapter {

    private static final long COMMAND_TIMEOUT_MS = 15000L;

    public final int kind;

    public RuntimeServiceAdapter(int kind) {
        this.kind = kind;
    }

    /** 该设置在 global 命名空间中的键名 */
    public String key() {
        return kind == 6 ? "verifier_verify_adb_installs" : "package_verifier_enable";
    }

    /** 当前值；未设置时为 "null" */
    public String read() throws Exception {
        String out = Command.execReadCombinedOutput(COMMAND_TIMEOUT_MS, 4096, "settings", "get", "global", key());
        return out == null ? "null" : out.trim();
    }

    /** 写入值；"null" 表示删除该设置（恢复为未设置） */
    public boolean write(String value) throws Exception {
        if (value == null || "null".equals(value)) {
            Command.execReadCombinedOutput(COMMAND_TIMEOUT_MS, 4096, "settings", "delete", "global", key());
            return "null".equals(read());
        }
        Command.execReadCombinedOutput(COMMAND_TIMEOUT_MS, 4096, "settings", "put", "global", key(), value);
        return value.equals(read());
    }
}
