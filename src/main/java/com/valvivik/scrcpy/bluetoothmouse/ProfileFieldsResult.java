package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 一个显示块的参数字段解析结果：成功时 profile 非空、error 为空串。
 */
public final class ProfileFieldsResult {
    public final ScaleProfile profile;
    public final String error;

    public ProfileFieldsResult(ScaleProfile profile, String error) {
        this.profile = profile;
        this.error = error;
    }
}
