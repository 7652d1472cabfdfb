/*
 * Immutable record of one button event: a key pairing device id and button code, the source
 * descriptor, a count and a timestamp.
 */
package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 指针事件记录，key 由设备 id 与按键编码组成。
 */
public final class PointerEvent {
    public final IntPair key;
    public final ButtonDescriptor source;
    public final int count;
    public final long timestamp;

    public PointerEvent(int deviceId, ButtonDescriptor source, int displayId, long timestamp) {
        // Reads source.code, so a null source throws here.
        this.key = new IntPair(deviceId, source.code);
        this.source = source;
        // The constructor's third argument, displayId, is stored in count.
        this.count = displayId;
        this.timestamp = timestamp;
    }
}
