package com.valvivik.scrcpy.bluetoothmouse;

/** Mutable two-component velocity result of the mouse velocity tracker. */
public final class VelocityVector {

    /**
     * Shared result with valid false, used when no fit succeeds.
     */
    public static final VelocityVector EMPTY = new VelocityVector();

    public boolean valid = false;
    public double x = 0.0;
    public double y = 0.0;
}
