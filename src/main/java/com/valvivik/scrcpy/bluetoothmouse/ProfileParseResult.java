package com.valvivik.scrcpy.bluetoothmouse;

/**
 * dumpsys input 解析结果：kind（1 SIMPLE_LINEAR / 2 SCALE_ONLY）、参数、版本指纹；失败时 error 非空。
 */
public final class ProfileParseResult {
    public final int kind;
    public final ScaleProfile values;
    public final String key;
    public final String error;

    public ProfileParseResult(int kind, ScaleProfile values, String key, String error) {
        this.kind = kind;
        this.values = values;
        this.key = key;
        this.error = error;
    }

    public static ProfileParseResult failure(String error) {
        return new ProfileParseResult(0, null, "", error);
    }
}
