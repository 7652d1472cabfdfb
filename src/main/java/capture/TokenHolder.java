package capture;

/**
 * The one claim on the screen that screenshot and recording share: the first owner name claims it
 * and only that owner releases it.
 */
public final class TokenHolder {
    public static final TokenHolder SHARED = new TokenHolder();

    private String owner;

    public synchronized boolean tryClaim(String name) {
        if (owner != null) {
            return false;
        }
        owner = name;
        return true;
    }

    public synchronized String get() {
        return owner;
    }

    public synchronized void release(String name) {
        if (owner != null && owner.equals(name)) {
            owner = null;
        }
    }
}
