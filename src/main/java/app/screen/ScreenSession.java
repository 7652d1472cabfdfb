/*
 * Pairs a gateway session with a label and a client channel, and fixes the WebSocket path
 * ControlSocketServer matches: a random "/screen/<uuid>" when device-scoped, otherwise "/".
 */
package app.screen;

import app.dispatch.ClientChannel;

import java.util.UUID;

public final class ScreenSession {
    public final ScreenGatewaySession session;
    public final String label;
    public final ClientChannel handle;
    public final String path;

    public ScreenSession(ScreenGatewaySession session, String labelRunId, boolean deviceScoped, ClientChannel handle) {
        this.session = session;
        this.label = labelRunId;
        this.handle = handle;
        this.path = deviceScoped ? "/screen/" + UUID.randomUUID().toString() : "/";
    }
}
