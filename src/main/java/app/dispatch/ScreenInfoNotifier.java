package app.dispatch;

import android.hardware.display.DisplayManager;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;

import org.json.JSONObject;

/**
 * Broadcasts screenInfoChanged to clients only when the screen geometry actually changes.
 */
public final class ScreenInfoNotifier {

    public final WsServer owner;

    public ScreenDisplayListener listener;

    public DisplayManager displayManager;

    public Integer cachedWidth;

    public Integer cachedHeight;

    public Boolean cachedLandscape;

    public Integer cachedDisplayId;

    public Integer cachedLayerStack;

    public ScreenInfoNotifier(WsServer owner) {
        this.owner = owner;
    }

    public static void pushScreenInfo(ScreenInfoNotifier notifier) {
        com.valvivik.scrcpy.wrappers.DisplayManager dm = com.valvivik.scrcpy.wrappers.DisplayManager.getInstance();
        if (dm == null) {
            Logger.warn("ScreenInfoChangeNotifier DisplayManager 不可用，无法推送 screenInfoChanged");
            return;
        }
        // Drops the wrapper's cache so the values read below are current.
        dm.invalidateCache();
        ScreenInfo info = dm.getScreenInfo();
        if (info == null) {
            Logger.warn("ScreenInfoChangeNotifier getScreenInfo 返回 null，不推送");
            return;
        }
        int w = info.width;
        int h = info.height;
        boolean land = info.landscape;
        // Skips the broadcast only when all five cached fields match. The first call always sends
        // because the cache starts null. Changes only to rotation, displayType or displayName do
        // not trigger a send.
        if (notifier.cachedWidth != null && notifier.cachedHeight != null && notifier.cachedLandscape != null && notifier.cachedDisplayId != null && notifier.cachedLayerStack != null && notifier.cachedWidth.intValue() == w && notifier.cachedHeight.intValue() == h && notifier.cachedLandscape.booleanValue() == land && notifier.cachedDisplayId.intValue() == info.displayId && notifier.cachedLayerStack.intValue() == info.layerStack) {
            return;
        }
        // The cache is updated before sending, so if building the JSON fails, the same values are
        // not retried.
        notifier.cachedWidth = Integer.valueOf(w);
        notifier.cachedHeight = Integer.valueOf(h);
        notifier.cachedLandscape = Boolean.valueOf(land);
        notifier.cachedDisplayId = Integer.valueOf(info.displayId);
        notifier.cachedLayerStack = Integer.valueOf(info.layerStack);
        try {
            JSONObject data = new JSONObject();
            data.put("width", w);
            data.put("height", h);
            data.put("landscape", land);
            data.put("displayId", info.displayId);
            data.put("layerStack", info.layerStack);
            data.put("rotation", info.rotation);
            data.put("displayType", info.displayType);
            data.put("displayName", info.displayName);
            JSONObject root = new JSONObject();
            root.put("type", "screenInfoChanged");
            root.put("data", data);
            String json = root.toString();
            notifier.owner.clientManager.broadcast(json);
            Logger.info("ScreenInfoChangeNotifier 横竖屏/分辨率变化，已通知 App screenInfoChanged " + w + "x" + h + " landscape=" + land + " displayId=" + info.displayId + " layerStack=" + info.layerStack + " displayName=" + info.displayName);
            CursorManager cm = CursorManager.getInstance();
            // The cursor is refreshed only if it has already been set up; this call never creates
            // it.
            if (cm.isInitialized()) {
                cm.refreshScreenSize();
            }
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("ScreenInfoChangeNotifier 组装 screenInfoChanged 失败: "));
        }
    }
}
