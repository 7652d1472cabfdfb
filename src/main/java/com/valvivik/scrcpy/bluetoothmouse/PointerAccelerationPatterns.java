/*
 * Regular expressions that pull pointer velocity parameters, acceleration-disabled display lists,
 * the acceleration-enabled flag and integers out of multi-line text output.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import java.util.regex.Pattern;

/**
 * 指针加速相关输出的解析正则。
 */
public final class PointerAccelerationPatterns {

    /**
     * Lookbehind excludes the Wheel variant, and the lazy group captures the block up to the next
     * line starting a "Name:" header, or the end of text.
     */
    public static final Pattern pointerVelocityParamsPattern = Pattern.compile(
            "(?is)(?<!Wheel)PointerVelocityControlParameters\\s*:\\s*(.*?)(?=\\n\\s*[A-Za-z][A-Za-z ]*(?:Parameters)?\\s*:|$)");

    public static final Pattern velocityParameterPattern = Pattern.compile(
            "(?i)(scale|lowThreshold|highThreshold|acceleration)\\s*=\\s*"
                    + "((?:[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?|[-+]?(?:NaN|Infinity)))");

    public static final Pattern accelerationDisabledDisplaysPattern = Pattern.compile(
            "(?im)^\\s*Display(?:s)? with Mouse Pointer Acceleration Disabled\\s*:\\s*\\[?([^]\\r\\n]*)]?\\s*$");

    public static final Pattern accelerationEnabledPattern = Pattern.compile(
            "(?im)^\\s*(?:Mouse )?Pointer Acceleration Enabled\\s*:\\s*(true|false)\\s*$");

    public static final Pattern integerPattern = Pattern.compile("-?\\d+");
}
