/*
 * Holds one storage root's identity, access flags and sizes, and turns it into the JSON sent to
 * clients. instanceToken hashes instanceKey into a short fixed-format token, and toJson embeds
 * that token with a generation chosen by the caller instead of exposing canonicalPath or
 * instanceKey.
 */
package storage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorageRoot {
    public final String id;
    public final String kind;
    public final String displayName;
    public final String path;
    public final String canonicalPath;
    public final String volumeId;
    public final String fileSystemType;
    public final boolean readable;
    public final boolean writable;
    /**
     * Byte counts; the provider stores -1 here when a size could not be read.
     */
    public final long totalBytes;
    public final long freeBytes;
    public final String state;
    /**
     * Built by the provider from mount ID, device number and canonical path; the JSON carries it
     * only as the hashed instanceToken.
     */
    public final String instanceKey;

    public StorageRoot(String id, String kind, String displayName, String path, String canonicalPath,
            String volumeId, String fileSystemType, boolean readable, boolean writable, long totalBytes,
            long freeBytes, String state, String instanceKey) {
        this.id = id;
        this.kind = kind;
        this.displayName = displayName;
        this.path = path;
        this.canonicalPath = canonicalPath;
        this.volumeId = volumeId;
        this.fileSystemType = fileSystemType;
        this.readable = readable;
        this.writable = writable;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.state = state;
        this.instanceKey = instanceKey;
    }

    /**
     * Hashes instanceKey as UTF-8 with SHA-256 and keeps the first 16 of the 32 hash bytes as 32
     * lowercase hex digits after "mount-v1-", 41 characters in all, so equal keys always give
     * equal tokens. A null instanceKey or a missing SHA-256 provider surfaces as
     * IllegalStateException.
     */
    public final String instanceToken() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] input = instanceKey.getBytes(StandardCharsets.UTF_8);
            byte[] hash = digest.digest(input);
            StringBuilder builder = new StringBuilder("mount-v1-");
            for (int index = 0; index < 16; index++) {
                // Masking with 0xff makes a negative byte print as exactly two digits: byte -1
                // gives "ff" rather than "ffffffff".
                builder.append(String.format("%02x", hash[index] & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException("生成存储实例标识失败", error);
        }
    }

    /**
     * The token is recomputed on each call; generation comes from the snapshot the caller holds,
     * not from this object.
     */
    public final JSONObject toJson(long generation) {
        JSONObject root = new JSONObject();
        try {
            root.put("id", id);
            root.put("kind", kind);
            root.put("displayName", displayName);
            root.put("path", path);
            // volumeId and fileSystemType are left out of the object when null or empty rather
            // than sent as empty strings.
            if (volumeId != null && !volumeId.isEmpty()) {
                root.put("volumeId", volumeId);
            }
            if (fileSystemType != null && !fileSystemType.isEmpty()) {
                root.put("fileSystemType", fileSystemType);
            }
            root.put("readable", readable);
            root.put("writable", writable);
            root.put("totalBytes", totalBytes);
            root.put("freeBytes", freeBytes);
            root.put("state", state);
            root.put("generation", generation);
            root.put("storageInstanceToken", instanceToken());
        } catch (JSONException error) {
            throw new IllegalStateException("序列化存储根失败", error);
        }
        return root;
    }
}
