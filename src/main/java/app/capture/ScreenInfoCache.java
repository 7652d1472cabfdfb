/*
 * Caches the screen information of display 0 for a short time so repeated callers do not query
 * DisplayManager each time. The cached value and its timestamp are read and written only under
 * lock, while the display query itself runs outside the lock.
 */
package app.capture;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

public final class ScreenInfoCache {
	/**
	 * An entry counts as fresh while its age is at most this many milliseconds, inclusive.
	 */
	private static final long SCREEN_INFO_CACHE_TTL_MILLIS = 2000;

	public static ScreenInfoCache instance;

	public boolean active;
	public final Object lock;
	public Object cachedScreenInfo;

	public long cachedAtMillis;

	public ScreenInfoCache() {
		lock = new Object();
	}

	public ScreenInfoCache(boolean active, String lock, String cachedScreenInfo, long cachedAtMillis) {
		this.active = active;
		this.lock = lock;
		this.cachedScreenInfo = cachedScreenInfo;
		this.cachedAtMillis = cachedAtMillis;
	}

	public final void deactivate() {
		synchronized (lock) {
			active = false;

		}
	}

	public final ScreenInfo getCachedScreenInfo() {
		// The time is read once, before locking, so the freshness check and the stored timestamp
		// use the same instant. For example, cached at 1000 with now at 3000 gives an age of 2000,
		// which is still a hit; at 3001 it refetches.
		long now = System.currentTimeMillis();
		synchronized (lock) {
			if ((ScreenInfo) cachedScreenInfo != null && now - cachedAtMillis <= SCREEN_INFO_CACHE_TTL_MILLIS) {
				return (ScreenInfo) cachedScreenInfo;
			}
		}
		// The lock is not held during the query, so two callers that both miss may each fetch, and
		// the later write wins. On any failure the old entry is left as it is and null is
		// returned.
		DisplayManager displayManager = DisplayManager.getInstance();
		if (displayManager == null) {
			Logger.warn("CaptureSessionManager DisplayManager 不可用");
			return null;
		}
		ScreenInfo screenInfo = displayManager.getScreenInfo(0);
		if (screenInfo == null || screenInfo.width <= 0 || screenInfo.height <= 0) {
			Logger.warn("CaptureSessionManager 获取屏幕信息失败");
			return null;
		}
		synchronized (lock) {
			cachedScreenInfo = screenInfo;
			cachedAtMillis = now;
		}
		return screenInfo;
	}
}
