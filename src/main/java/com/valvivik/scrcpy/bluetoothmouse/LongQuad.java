/*
 * Plain mutable holder for four long fields; it has no behavior or validation.
 */
package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 四个 long 值的可变容器。
 */
public final class LongQuad {
    public long first;
    public long second;
    public long third;
    public long fourth;
}
