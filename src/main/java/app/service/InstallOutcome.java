package app.service;

/**
 * Result of an APK install: whether it succeeded and the message to report.
 */
public final class InstallOutcome {
    public final boolean success;
    public final String message;

    public InstallOutcome(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
