/*
 * Holds the record of the currently installed remote runtime and converts it to and from a JSON
 * file. read never returns null: a null result from readJsonFile or any exception yields an
 * instance with every field null, and absent keys fall back to empty strings or the default
 * runtime, gateway and cloudflared paths. write applies the same defaults to null fields, stamps
 * installedAt with the current UTC time when it is null, and hands the object to
 * RemoteRuntimeManager.writeJsonAtomically.
 */
package app.runtime;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActiveRuntime {
    public String abi;
    public String tag;
    public String source;
    public String installedAt;
    public String runtimeRoot;
    public String remoteRuntimeRoot;
    public String gatewaySoPath;
    public String cloudflaredPath;
    public String generation;

    /**
     * Reads from the fixed active path held by RemoteRuntimeManager.
     */
    public static ActiveRuntime loadActive() {
        return read(new File(RemoteRuntimeManager.activePath));
    }

    public static ActiveRuntime read(File activeFile) {
        try {
            JSONObject object = RemoteRuntimeManager.readJsonFile(activeFile);
            if (object == null) {
                return new ActiveRuntime();
            }
            ActiveRuntime active = new ActiveRuntime();
            active.abi = object.optString("abi", "");
            active.tag = object.optString("tag", "");
            active.source = object.optString("source", "");
            active.installedAt = object.optString("installedAt", "");
            active.runtimeRoot = object.optString("runtimeRoot", RuntimePaths.get().getRuntimeRoot());
            active.remoteRuntimeRoot = object.optString("remoteRuntimeRoot", RemoteRuntimeManager.remoteRootPath);
            active.gatewaySoPath = object.optString(
                    "gatewaySoPath",
                    "/data/local/tmp/valvivik/lib/libmarmot_gateway.so"
            );
            active.cloudflaredPath = object.optString(
                    "cloudflaredPath",
                    "/data/local/tmp/valvivik-cloudflare/cloudflared"
            );
            active.generation = object.optString("generation", "");
            return active;
        } catch (Exception e) {
            Logger.warn("RemoteRuntime 读取 active.json 失败: " + e.getMessage());
            return new ActiveRuntime();
        }
    }

    public final void write(File activeFile) throws IOException, JSONException {
        JSONObject object = new JSONObject();
        object.put("abi", abi == null ? "" : abi);
        object.put("tag", tag == null ? "" : tag);
        object.put("source", source == null ? "" : source);
        // installedAt is generated only when null; an empty string loaded by read is written back
        // as empty rather than restamped.
        String installed = installedAt;
        if (installed == null) {
            // The formatter is local to this call, so no SimpleDateFormat is shared across
            // threads; the time zone is set to UTC to match the literal Z in the pattern.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            installed = format.format(new Date());
        }
        object.put("installedAt", installed);
        object.put("runtimeRoot", runtimeRoot == null ? RuntimePaths.get().getRuntimeRoot() : runtimeRoot);
        object.put("remoteRuntimeRoot", remoteRuntimeRoot == null ? RemoteRuntimeManager.remoteRootPath : remoteRuntimeRoot);
        object.put("gatewaySoPath", gatewaySoPath == null ? "/data/local/tmp/valvivik/lib/libmarmot_gateway.so" : gatewaySoPath);
        object.put("cloudflaredPath", cloudflaredPath == null ? "/data/local/tmp/valvivik-cloudflare/cloudflared" : cloudflaredPath);
        object.put("generation", generation == null ? "" : generation);
        RemoteRuntimeManager.writeJsonAtomically(object, activeFile);
    }
}
