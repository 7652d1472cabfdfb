/*
 * Fixed set of two input source values, in declaration order.
 */
package app.input2;

public enum InputSource {
    REMOTE_PROTOCOL,
    BLUETOOTH_MOUSE
}
