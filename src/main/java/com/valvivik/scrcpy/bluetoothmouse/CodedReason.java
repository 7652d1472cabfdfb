/*
 * Pairs an integer code with its reason text as an immutable value.
 */
package com.valvivik.scrcpy.bluetoothmouse;

/** 带数字代码的原因文本。 */
public final class CodedReason {
    public final int code;
    public final String reason;

    public CodedReason(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
