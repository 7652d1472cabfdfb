/*
 * Decides whether a JSON request may pass by its "type", refusing any that matches a fixed list of
 * prefixes, one suffix and exact names; everything else passes.
 */
package com.valvivik.scrcpy.gateway;

import org.json.JSONObject;

final class RemoteSharedCommandPolicy {
    public RemoteSharedCommandPolicy() {
    }

    public static boolean allows(JSONObject request) {
        // A missing type reads "", which matches nothing here and is allowed.
        String type = request.optString("type", "");
        return !(type.startsWith("cursorGateway")
                || type.startsWith("remoteShared")
                || type.equals("remoteRuntimePrepare")
                || type.endsWith("Register")
                || type.equals("register")
                || type.startsWith("gatewayWorker")
                || type.equals("setupCursor")
                || type.equals("uninstallServer")
                || type.equals("upgradeCursorService")
                || type.equals("shell")
                || type.equals("installScrcpyServerJar")
                || type.equals("serviceSetupLogs")
                || type.equals("cursorRecoveryLogs"));
    }
}
