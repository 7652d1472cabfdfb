/*
 * Two long fields that start at 0, with no behavior.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class TimestampPair {
    public long lastSent;
    public long lastAcked;
}
