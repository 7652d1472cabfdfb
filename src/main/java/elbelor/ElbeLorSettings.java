/*
 * Immutable cursor halo settings with a revision counter. The constructor accepts only a positive
 * revision and the single supported defaultsVersion, and it passes the scale through
 * normalizeScale.
 */
package elbelor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用 revision 表示自己的光标外观版本。
 */
public final class ElbeLorSettings {

    public static final int DEFAULTS_VERSION = 1;

    public static final double MIN_CURSOR_HALO_SCALE = 0.20d;

    public static final double DEFAULT_CURSOR_HALO_SCALE = 1.0d;

    public static final double MAX_CURSOR_HALO_SCALE = 3.0d;

    public final long revision;

    public final int defaultsVersion;

    public final double cursorHaloScale;

    public ElbeLorSettings(long revision, int defaultsVersion, double cursorHaloScale) {
        if (revision <= 0L) {
            throw new IllegalArgumentException("revision");
        }
        if (defaultsVersion != DEFAULTS_VERSION) {
            throw new IllegalArgumentException("defaultsVersion");
        }
        this.revision = revision;
        this.defaultsVersion = defaultsVersion;
        this.cursorHaloScale = normalizeScale(cursorHaloScale);
    }

    /**
     * 以两位小数统一协议和持久化精度。
     */
    public static double normalizeScale(double scale) {
        // Range checks run before rounding, so 0.199 is rejected even though it would round to
        // 0.20.
        if (Double.isNaN(scale)
                || Double.isInfinite(scale)
                || scale < MIN_CURSOR_HALO_SCALE
                || scale > MAX_CURSOR_HALO_SCALE) {
            throw new IllegalArgumentException("光标大小必须位于 0.2..3.0");
        }
        // Rounds to two decimals: 1.234 gives 123.4, then 123, then 1.23; 0.999 gives 99.9, then
        // 100, then 1.0.
        double rounded = Math.round(scale * 100d) / 100d;
        if (rounded == DEFAULT_CURSOR_HALO_SCALE) {
            return DEFAULT_CURSOR_HALO_SCALE;
        }
        return rounded;
    }

    /**
     * Sends the default and the limits with the value, so a client can validate input the same way
     * the server does.
     */
    public JSONObject toJson(String serverInstanceId) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("protocolVersion", 1);
        response.put("serverInstanceId", serverInstanceId);
        response.put("settingsRevision", revision);
        response.put("defaultsVersion", defaultsVersion);
        response.put("supported", true);
        response.put("cursorHaloScale", cursorHaloScale);
        response.put("defaultCursorHaloScale", DEFAULT_CURSOR_HALO_SCALE);
        response.put("minCursorHaloScale", MIN_CURSOR_HALO_SCALE);
        response.put("maxCursorHaloScale", MAX_CURSOR_HALO_SCALE);
        return response;
    }
}
