package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.StorageRoot;
import storage.StorageRootSnapshot;

/** Hands each storage-root snapshot to the gateway native library of this process, so remote file access sees the same roots as local clients. */
public final class GatewayStorageRootSnapshotSynchronizer {

    public void synchronize(StorageRootSnapshot snapshot) throws Exception {
        // The gateway library lives in the worker process (valvivik.gateway.worker is set there);
        // touching ScrcpyGatewayNative elsewhere would load it into this process. Without the
        // loaded library there is no gateway here to update.
        if (!Boolean.getBoolean("valvivik.gateway.worker") || !ScrcpyGatewayNative.isAvailable()) {
            return;
        }
        JSONArray roots = new JSONArray();
        for (StorageRoot root : snapshot.roots) {
            roots.put(root.toJson(snapshot.generation));
        }
        JSONObject message = new JSONObject();
        message.put("generation", snapshot.generation);
        message.put("roots", roots);
        int code = ScrcpyGatewayNative.updateStorageRoots(message.toString());
        if (code != 0) {
            Logger.warn("GatewayStorageRootSnapshotSynchronizer 同步存储根失败 code=" + code + " generation=" + snapshot.generation);
        }
    }
}
