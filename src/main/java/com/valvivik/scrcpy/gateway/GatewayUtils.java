/*
 * Static helpers wrapping single library calls so callers can pass them as plain method
 * references.
 */
package com.valvivik.scrcpy.gateway;

import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLParameters;

import com.valvivik.scrcpy.handler.DownloadEntryFilter;

public abstract class GatewayUtils {
    public static void enableHttpsEndpointIdentification(SSLParameters params) {
        params.setEndpointIdentificationAlgorithm("HTTPS");
    }

    /**
     * Map.remove with a value removes the key only while it still maps to that exact value, so a
     * newer mapping for the same key survives.
     */
    public static void removeMapEntry(Map<?, ?> map, Object key, Object value) {
        map.remove(key, value);
    }

    /**
     * Removes every element the filter accepts.
     */
    public static void removeMatchingFromSet(Set set, DownloadEntryFilter predicate) {
        set.removeIf(predicate);
    }
}
