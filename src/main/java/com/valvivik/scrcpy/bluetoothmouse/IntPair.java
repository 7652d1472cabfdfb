/*
 * Immutable pair of ints that works as a value key: two pairs are equal exactly when both fields
 * match, and the hash and text form are built from both fields.
 */
package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 不可变的双整型键。
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntPair)) {
            return false;
        }
        IntPair other = (IntPair) o;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        // Hash is first*31 + second; for example, (2, 5) hashes to 67. Different pairs can
        // collide, such as (0, 31) and (1, 0), and equals separates them.
        return first * 31 + second;
    }

    @Override
    public String toString() {
        return first + ":" + second;
    }
}
