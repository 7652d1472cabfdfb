package app.dispatch;

/**
 * The kinds of target that input can be sent to.
 */
public enum InputTarget {
    TOUCH,
    HOVER,
    CURSOR,
    DISPLAY_TARGET
}
