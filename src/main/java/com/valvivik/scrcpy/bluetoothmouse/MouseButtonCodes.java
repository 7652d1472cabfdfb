package com.valvivik.scrcpy.bluetoothmouse;

import java.util.Map;

/**
 * 可配置映射的鼠标按键（Linux 按键码 → 默认绑定），即默认映射表里的按键。
 */
public final class MouseButtonCodes {
    public static final Map CONFIGURABLE = DefaultButtonMappings.DEFAULT_BY_CODE;

    private MouseButtonCodes() {
    }
}
