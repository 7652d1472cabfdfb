/*
 * Parses the runtime manifest JSON into registry coordinates and a map from ABI name to its
 * AbiEntry. loadBundled looks for the manifest as a classpath resource, first under the assets
 * path and then at the root, and finally as a file at RemoteRuntimeManager.manifestPath, then
 * builds the manifest through the constructor.
 */
package app.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeManifest {
    public final int manifestVersion;
    public final String registry;
    public final String namespace;
    public final String name;
    /**
     * Raw map keyed by ABI name, with AbiEntry values.
     */
    public final HashMap abis;

    /**
     * registry, namespace, name, abis and each ABI's tag are required, so a missing one throws
     * JSONException; manifestVersion defaults to 1. An empty abis object has no names, which
     * leaves the map empty.
     */
    public RuntimeManifest(JSONObject object) throws JSONException {
        this.abis = new HashMap();
        this.manifestVersion = object.optInt("manifestVersion", 1);
        this.registry = object.getString("registry");
        this.namespace = object.getString("namespace");
        this.name = object.getString("name");
        JSONObject abis = object.getJSONObject("abis");
        JSONArray names = abis.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String abi = names.getString(i);
                JSONObject item = abis.getJSONObject(abi);
                this.abis.put(abi, new AbiEntry(abi, item.getString("tag")));
            }
        }
    }

    public static RuntimeManifest loadBundled() {
        try {
            ClassLoader loader = RemoteRuntimeManager.class.getClassLoader();
            InputStream input = loader.getResourceAsStream("assets/remote-runtime.json");
            if (input == null) {
                input = loader.getResourceAsStream("remote-runtime.json");
            }
            if (input == null) {
                File file = new File(RemoteRuntimeManager.manifestPath);
                if (!file.exists()) {
                    throw new IOException("未找到 remote-runtime.json");
                }
                input = new FileInputStream(file);
            }
            String content = RemoteRuntimeManager.readStreamToString(input);
            return new RuntimeManifest(new JSONObject(content));
        } catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged although the method declares no
            // exceptions; sneakyThrow never returns, and its return type only lets this line use
            // throw.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
