package app.dispatch;

import android.hardware.display.DisplayManager;

import com.valvivik.scrcpy.util.Logger;

/**
 * Every display add, remove or change asks for a fresh screen-info push. The notifier suppresses
 * duplicates, so repeated callbacks do not flood clients.
 */
public final class ScreenDisplayListener implements DisplayManager.DisplayListener {

    public final ScreenInfoNotifier notifier;

    public ScreenDisplayListener(ScreenInfoNotifier notifier) {
        this.notifier = notifier;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayAdded(int displayId) {
        Logger.info("ScreenInfoChangeNotifier display added: " + displayId);
        ScreenInfoNotifier.pushScreenInfo(this.notifier);
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayRemoved(int displayId) {
        Logger.info("ScreenInfoChangeNotifier display removed: " + displayId);
        ScreenInfoNotifier.pushScreenInfo(this.notifier);
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayChanged(int displayId) {
        Logger.debug("ScreenInfoChangeNotifier display changed: " + displayId);
        ScreenInfoNotifier.pushScreenInfo(this.notifier);
    }
}
