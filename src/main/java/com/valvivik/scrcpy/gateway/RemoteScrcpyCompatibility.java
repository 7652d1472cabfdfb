/*
 * Records, for each client key, a server version that client asked for when the server jar already
 * present is compatible, then rewrites later replies and commands for that client. prepareReply
 * stores the version or turns the reply into an error, adaptInfoReply keeps or drops the record on
 * each info reply, and adaptCommand changes start commands only for recorded keys. Compatible
 * means the reported data says supported, jar ready and gateway protocol 1, and has the same
 * leading version number as the request. No more than 64 keys are kept.
 */
package com.valvivik.scrcpy.gateway;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteScrcpyCompatibility {
    private static final int MAX_SESSIONS = 64;
    private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(?:\\.[0-9]+)+");

    /**
     * Insertion order lets eviction find the oldest key; prepareReply removes a key before putting
     * it back, so a repeated request moves it to the end.
     */
    private final Map<String, String> clientVersions = new LinkedHashMap<>();

    public RemoteScrcpyCompatibility() {
    }

    public void clear() {
        clientVersions.clear();
    }

    public static boolean isPreparation(JSONObject request) {
        return "installScrcpyServerJar".equals(request.optString("type"));
    }

    /**
     * Returns the "scrcpyVersion" field as it stands for any other value, and also for
     * "4.0-valvivik" when the file name does not match.
     */
    public static String requestedVersion(JSONObject request) {
        String version = request.optString("scrcpyVersion", "");
        // For "4.0-valvivik" the version comes from the jar name. "/a/scrcpy-server-v3.1.jar" gives
        // "3.1", because 15 is the length of "scrcpy-server-v".
        if ("4.0-valvivik".equals(version)) {
            String path = request.optString("jarPath", "");
            // With no '/' in the path, lastIndexOf gives -1, so the whole path is taken as the
            // name.
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.startsWith("scrcpy-server-v") && name.endsWith(".jar")) {
                return name.substring(15, name.length() - 4);
            }
        }
        return version;
    }

    /**
     * The reply is rewritten in place; an empty client key is never stored, so it always produces
     * the error form.
     */
    public void prepareReply(String clientKey, String requestedVersion, JSONObject reply) throws JSONException {
        clientVersions.remove(clientKey);
        JSONObject data = reply.optJSONObject("data");
        reply.put("type", "installScrcpyServerJar");
        if (!clientKey.isEmpty() && reply.optBoolean("ok") && supports(data, requestedVersion)) {
            // Evict the oldest entry to keep the map bounded.
            if (clientVersions.size() >= MAX_SESSIONS) {
                // The first key in insertion order is the oldest, so at 64 entries that one goes
                // before the new key is added.
                clientVersions.remove(clientVersions.keySet().iterator().next());
            }
            clientVersions.put(clientKey, requestedVersion);
            // The reply's data is replaced by just these three fields, the last one being the jar
            // name the server reported.
            JSONObject valvivik = new JSONObject();
            valvivik.put("compatibilityOnly", true);
            valvivik.put("scrcpyVersion", requestedVersion);
            valvivik.put("actualServerJarFileName", data.optString("officialScrcpyServerFileName"));
            reply.put("data", valvivik);
            return;
        }
        // On any failure the old record for this key is already gone and the reply's data is
        // removed.
        reply.put("ok", false);
        reply.put("errorCode", "REMOTE_SCRCPY_COMPATIBILITY_UNAVAILABLE");
        reply.put("error", "电视现有屏幕组件未就绪或与此 App 不兼容，请在局域网内准备组件");
        reply.remove("data");
    }

    /**
     * Leaves replies for unknown keys untouched; a recorded key that stops being compatible is
     * forgotten.
     */
    public void adaptInfoReply(String clientKey, JSONObject reply) throws JSONException {
        String version = clientVersions.get(clientKey);
        if (version == null) {
            return;
        }
        JSONObject data = reply.optJSONObject("data");
        if (!reply.optBoolean("ok") || !supports(data, version)) {
            clientVersions.remove(clientKey);
            return;
        }
        // Swaps names: for version "3.1" the reported official name becomes
        // "scrcpy-server-v3.1.jar", and the server's own name moves to actualServerJarFileName.
        data.put("actualServerJarFileName", data.optString("officialScrcpyServerFileName"));
        data.put("officialScrcpyServerFileName", filename(version));
        data.put("compatibilityOnly", true);
    }

    /**
     * Only "screenControlStart" commands from recorded keys change; an options object is created
     * if absent.
     */
    public void adaptCommand(String clientKey, JSONObject command) throws JSONException {
        if (!clientVersions.containsKey(clientKey)
                || !"screenControlStart".equals(command.optString("type"))) {
            return;
        }
        JSONObject options = command.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
            command.put("options", options);
        }
        // A missing or empty encode mode becomes "hardware"; any explicit value is kept.
        if (options.optString("videoEncodeMode", "").isEmpty()) {
            options.put("videoEncodeMode", "hardware");
        }
    }

    private static boolean supports(JSONObject data, String requestedVersion) {
        // A missing "gatewayProtocol" reads 0, so it fails like any value other than 1.
        if (data == null || !data.optBoolean("supported") || !data.optBoolean("serverJarReady")
                || data.optInt("gatewayProtocol") != 1) {
            return false;
        }
        String requested = protocolMajor(requestedVersion);
        // Compares only the leading numbers: "3.1" against "3.3.4" gives "3" and "3", accepted,
        // while "2.7" against "3.1" is refused; an unparsable request never matches.
        return !requested.isEmpty() && requested.equals(protocolMajor(data.optString("scrcpyVersion")));
    }

    private static String protocolMajor(String version) {
        // Rejects versions longer than 64 characters before running the regex. Suffixed forms like
        // "4.0-valvivik" give "".
        if (version.length() > 64 || !VERSION_PATTERN.matcher(version).matches()) {
            return "";
        }
        // "3.1" gives "3"; a bare "3" has no dot, fails the pattern and gives "" earlier.
        return version.substring(0, version.indexOf('.'));
    }

    private static String filename(String version) {
        return "scrcpy-server-v" + version + ".jar";
    }
}
