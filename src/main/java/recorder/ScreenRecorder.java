package recorder;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors the main display into a Surface through a virtual display, until releaseDisplays.
 */
public final class ScreenRecorder {
    public final List<VirtualDisplay> displays = new ArrayList<>();

    public synchronized void startCapture(Surface surface, int width, int height) throws Exception {
        DisplayManager displayManager = DisplayManager.getInstance();
        if (displayManager == null) {
            throw new IllegalStateException("DisplayManager 不可用");
        }
        ScreenInfo screen = displayManager.getScreenInfo(0);
        int densityDpi = screen == null || screen.densityDpi <= 0 ? 160 : screen.densityDpi;
        VirtualDisplay display = displayManager.createVirtualDisplay("valvivik-capture", width, height, densityDpi, surface);
        displays.add(display);
        Logger.debug("ScreenRecorder 虚拟显示已创建 " + width + "x" + height + " dpi=" + densityDpi);
    }

    public synchronized void releaseDisplays() {
        for (VirtualDisplay display : displays) {
            try {
                display.release();
            } catch (Throwable e) {
                Logger.warn("ScreenRecorder 释放虚拟显示失败: " + e.getMessage());
            }
        }
        displays.clear();
    }
}
