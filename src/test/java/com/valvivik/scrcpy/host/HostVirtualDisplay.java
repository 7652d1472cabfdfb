package com.valvivik.scrcpy.host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part of the test machine: the composer of a virtual display. On a device it renders the
 * mirrored screen into the display's surface; this machine's screen shows nothing, so the frame it
 * posts when the display is made is the blank (black) screen.
 */
@Implements(VirtualDisplay.class)
public final class HostVirtualDisplay {
    @RealObject
    private VirtualDisplay realDisplay;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, realDisplay,
                ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token),
                ClassParameter.from(Surface.class, surface));
        if (surface != null) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
