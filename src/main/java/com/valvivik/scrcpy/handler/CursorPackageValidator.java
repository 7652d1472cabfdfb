package com.valvivik.scrcpy.handler;

import android.content.pm.PackageInfo;

import com.valvivik.scrcpy.util.FakeContext;

import java.io.File;

/** 校验 Cursor 覆盖安装包：可解析、包名为 Cursor，且（给出时）版本名与版本号相符。 */
public final class CursorPackageValidator {

    private static final String CURSOR_PACKAGE = "com.lanviza.valvivik.cursor";

    private CursorPackageValidator() {
    }

    public static final class ValidationException extends Exception {
        public final String code;

        public ValidationException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * 空的 expectedVersionName / expectedVersionCode 表示不校验该项。
     */
    public static PackageInfo validate(File apk, String expectedVersionName, String expectedVersionCode)
            throws ValidationException {
        if (apk == null || !apk.isFile() || apk.length() <= 0L) {
            throw new ValidationException("CURSOR_APK_MISSING", "Cursor 安装包不存在");
        }
        PackageInfo info = FakeContext.get().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new ValidationException("CURSOR_APK_INVALID", "无法解析 Cursor 安装包");
        }
        if (!CURSOR_PACKAGE.equals(info.packageName)) {
            throw new ValidationException("CURSOR_PACKAGE_MISMATCH", "安装包不是 Cursor: " + info.packageName);
        }
        if (expectedVersionName != null && !expectedVersionName.isEmpty()
                && !expectedVersionName.equals(info.versionName)) {
            throw new ValidationException("CURSOR_VERSION_MISMATCH",
                    "Cursor 版本不符: " + info.versionName + " != " + expectedVersionName);
        }
        if (expectedVersionCode != null && !expectedVersionCode.isEmpty()
                && !expectedVersionCode.equals(String.valueOf(info.versionCode))) {
            throw new ValidationException("CURSOR_VERSION_MISMATCH",
                    "Cursor 版本号不符: " + info.versionCode + " != " + expectedVersionCode);
        }
        return info;
    }
}
