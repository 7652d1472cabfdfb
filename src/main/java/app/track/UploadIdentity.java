package app.track;

import org.json.JSONObject;

/**
 * Identity of one safe upload (owner, request id, conflict policy, guarded target storage), shared by the HTTP and WebSocket uploads.
 */
public final class UploadIdentity {
    public final String owner;
    public final String requestId;
    public final String conflictPolicy;
    public final String storageRootId;
    public final String storageInstanceToken;
    public final long storageGeneration;
    public final String targetDir;

    public UploadIdentity(String owner, String requestId, String conflictPolicy, String storageRootId,
                          String storageInstanceToken, long storageGeneration, String targetDir) {
        this.owner = trimOrEmpty(owner);
        this.requestId = trimOrEmpty(requestId);
        this.conflictPolicy = trimOrEmpty(conflictPolicy);
        this.storageRootId = trimOrEmpty(storageRootId);
        this.storageInstanceToken = trimOrEmpty(storageInstanceToken);
        this.storageGeneration = storageGeneration;
        this.targetDir = trimOrEmpty(targetDir);
    }

    /** A legacy upload without identity. */
    public static UploadIdentity empty() {
        return new UploadIdentity("", "", "legacy", "", "", -1L, "");
    }

    /** Reads the identity from the upload extension JSON; a missing policy means legacy. */
    public static UploadIdentity fromJson(JSONObject json) {
        if (json == null) return empty();
        String policy = trimOrEmpty(json.optString("conflictPolicy", ""));
        return new UploadIdentity(
                json.optString("uploadOwner", ""),
                json.optString("requestId", ""),
                policy.isEmpty() ? "legacy" : policy,
                json.optString("storageRootId", ""),
                json.optString("storageInstanceToken", ""),
                json.optLong("storageGeneration", -1L),
                json.optString("targetDir", ""));
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A token is safe when it is 1 to 128 characters of letters, digits, '-', '_', '.' or ':'. It
     * then cannot break the journal key, which joins owner and request id with a newline.
     */
    public static boolean isSafeToken(String value) {
        if (value == null || value.isEmpty() || value.length() > 128) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == ':';
            if (!ok) return false;
        }
        return true;
    }

    /** Owner and request id are safe tokens and the target storage is fully named. */
    public boolean isValid() {
        return isSafeToken(owner) && isSafeToken(requestId)
                && !storageRootId.isEmpty() && !storageInstanceToken.isEmpty() && storageGeneration >= 0;
    }

    /** legacy keeps the old overwrite path, auto_rename picks a free name, error refuses an existing name. */
    public boolean hasKnownPolicy() {
        return "legacy".equals(conflictPolicy) || "auto_rename".equals(conflictPolicy) || "error".equals(conflictPolicy);
    }

    /** The journal key of this upload. */
    public String key() {
        return owner + "\n" + requestId;
    }
}
