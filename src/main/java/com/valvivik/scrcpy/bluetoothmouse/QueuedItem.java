package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 一个已按下的按键：映射、按下时间（downTime）与已发送的重复次数。
 */
public final class QueuedItem {
    public final ButtonDescriptor body;
    public final long sequence;
    public int repeatCount;

    public QueuedItem(ButtonDescriptor body, long sequence) {
        this.body = body;
        this.sequence = sequence;
    }
}
