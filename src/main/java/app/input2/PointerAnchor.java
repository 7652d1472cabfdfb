/*
 * Fixed set of two pointer anchor values, in declaration order.
 */
package app.input2;

public enum PointerAnchor {
    ANCHORED,
    FOLLOW_TOUCH
}
