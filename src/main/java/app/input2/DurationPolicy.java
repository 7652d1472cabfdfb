/*
 * Fixed set of two duration policy values, in declaration order.
 */
package app.input2;

public enum DurationPolicy {
    KEEP_DURATION,
    COMPLETE_ON_SOURCE_INPUT
}
