package app.tracestats;

import app.dispatch.ClientType;

import com.valvivik.scrcpy.util.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts how WebSocket messages were routed, per type and route, for the debug log.
 */
public final class WsTraceStats {

    private static final ConcurrentHashMap<String, AtomicLong> COUNTS = new ConcurrentHashMap<>();

    private WsTraceStats() {
    }

    public static void recordRoute(String type, ClientType client, String route, boolean ok) {
        String key = route + ":" + type + ":" + (ok ? "ok" : "fail");
        long count = COUNTS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        Logger.debug("WsTraceStats route=" + route + " type=" + type + " client=" + client + " ok=" + ok + " count=" + count);
    }
}
