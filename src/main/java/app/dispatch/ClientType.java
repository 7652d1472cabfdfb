package app.dispatch;

/**
 * The role a connected client has, as recorded in ClientManager.
 */
public enum ClientType {
    APP,
    CURSOR,
    WEBVIEW,
    VIDEO,
    GATEWAY
}
