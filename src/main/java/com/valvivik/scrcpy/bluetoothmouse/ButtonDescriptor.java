package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 一个 Linux 输入码映射到的 Android 按键：code 为 Linux 输入码，targetCode 为 KeyEvent 键码，
 * source 为注入用的输入源，button 为修饰键类别（1、2 为普通键，3..10 为各修饰键）。
 */
public final class ButtonDescriptor {
    public final int code;
    public final int targetCode;
    public final int source;
    public final int button;

    public ButtonDescriptor(int code, int targetCode, int source, int button) {
        this.code = code;
        this.targetCode = targetCode;
        this.source = source;
        this.button = button;
    }
}
