/*
 * Mutable holder for a scale factor starting at 1.0, leftover X and Y fractions and a
 * TimestampPair, with no behavior of its own.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class MotionScaler {
    public double scale = 1.0d;
    public double remainderX;
    public double remainderY;
    public final TimestampPair accumulator = new TimestampPair();

    public MotionScaler() {
    }
}
