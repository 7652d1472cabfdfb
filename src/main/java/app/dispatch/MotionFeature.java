package app.dispatch;

/**
 * Motion-related features that can be configured separately.
 */
public enum MotionFeature {
    INTERCEPT,
    BUTTON_MAPPING,
    MOTION_SETTINGS
}
