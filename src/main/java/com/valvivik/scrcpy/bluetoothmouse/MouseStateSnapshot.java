/*
 * Holds a fixed set of mouse state values and turns them into a JSON object that also carries
 * protocolVersion 1. The constructor maps a null errorCode to "", so toJson can call isEmpty
 * without a null check and leave the key out.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙鼠标状态快照，可序列化为 JSON。
 */
public final class MouseStateSnapshot {

    /**
     * All fields are final and set once in the constructor, so a snapshot never changes after it
     * is built.
     */
    public final String serverInstanceId;
    public final long stateRevision;
    public final boolean supported;
    public final boolean enabled;
    public final boolean active;
    public final String status;
    public final boolean nativePointerHidden;
    public final String errorCode;

    public MouseStateSnapshot(
            String serverInstanceId,
            long stateRevision,
            boolean supported,
            boolean enabled,
            boolean active,
            String status,
            boolean nativePointerHidden,
            String errorCode) {
        this.serverInstanceId = serverInstanceId;
        this.stateRevision = stateRevision;
        this.supported = supported;
        this.enabled = enabled;
        this.active = active;
        this.status = status;
        this.nativePointerHidden = nativePointerHidden;
        // Only errorCode gets a null default; the other strings are stored as given.
        this.errorCode = errorCode == null ? "" : errorCode;
    }

    public final JSONObject toJson() throws JSONException {
        // errorCode 为空时不写入。
        JSONObject json = new JSONObject();
        // protocolVersion is not a field, so every snapshot reports the same value 1.
        json.put("protocolVersion", 1);
        // org.json's put removes the key when the value is null, so a null serverInstanceId or
        // status is left out of the output.
        json.put("serverInstanceId", serverInstanceId);
        json.put("stateRevision", stateRevision);
        json.put("supported", supported);
        json.put("enabled", enabled);
        json.put("active", active);
        json.put("status", status);
        json.put("nativePointerHidden", nativePointerHidden);
        if (!errorCode.isEmpty()) {
            json.put("errorCode", errorCode);
        }
        return json;
    }
}
