package com.valvivik.scrcpy.gateway;

import org.java_websocket.WebSocket;

/**
 * Holds a socket and four strings. Every field is final and is set only in the constructor. As the
 * video sink of a worker's gatewayWorkerVideoAttach it holds the worker connection, tag =
 * transport, prefix = generation, suffix = remoteSessionId and message = bridgeRequestId, in the
 * order GatewayWorkerVideoBridge.sendVideoFrame takes them.
 */
public final class GatewayConnectionRecord {
    public final WebSocket socket;
    public final String tag;
    public final String prefix;
    public final String suffix;
    public final String message;

    public GatewayConnectionRecord(WebSocket socket, String tag, String prefix, String suffix, String message) {
        this.socket = socket;
        this.tag = tag;
        this.prefix = prefix;
        this.suffix = suffix;
        this.message = message;
    }
}
