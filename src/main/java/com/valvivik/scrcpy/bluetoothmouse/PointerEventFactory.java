/*
 * Keeps the key, source and timestamp of a PointerEvent so that new events can be built from it
 * with a different count.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class PointerEventFactory {
    public final IntPair key;
    public final ButtonDescriptor source;
    public final long timestamp;

    public PointerEventFactory(PointerEvent event) {
        this.key = event.key;
        this.source = event.source;
        this.timestamp = event.timestamp;
    }

    public PointerEvent createEvent(int currentCount, int maxCount) {
        // Uses key.first as the device id and currentCount as the new event's count; key.second
        // comes back from source.code.
        return new PointerEvent(key.first, source, currentCount, timestamp);
    }
}
