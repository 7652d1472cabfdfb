/*
 * Holds two strings whose null and whitespace handling depends on mode. publishNoClobber uses mode
 * 0 to carry a name's stem and extension.
 */
package com.valvivik.scrcpy.filetask;

/**
 * 一对字符串值；mode 决定空值与空白的处理方式。
 */
public final class TransportSessionKey {
    public final String transport;

    public final String sessionId;

    public TransportSessionKey(String transport, int mode, String sessionId) {
        // Mode 3 trims both values and rejects an empty result.
        if (mode == 3) {
            this.transport = transport == null ? "" : transport.trim();
            this.sessionId = sessionId == null ? "" : sessionId.trim();
            if (this.transport.isEmpty() || this.sessionId.isEmpty()) {
                throw new IllegalArgumentException("transport/sessionId 不能为空");
            }
        } else if (mode == 2) {
            // Mode 2 keeps transport as given, even null.
            this.transport = transport;
            this.sessionId = sessionId == null ? "" : sessionId;
        } else if (mode == 1) {
            this.transport = transport == null ? "" : transport;
            this.sessionId = sessionId == null ? "" : sessionId;
        } else {
            // Any other mode, including 0, stores both unchanged.
            this.transport = transport;
            this.sessionId = sessionId;
        }
    }
}
