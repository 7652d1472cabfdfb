package com.valvivik.scrcpy.host;

import android.media.ImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Host part of the test machine: the pixel plane of an image an ImageReader acquired, one
 * RGBA_8888 plane of the reader's size without row padding, as the graphics buffer maps it on a
 * device. Everything else is Robolectric's.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class HostSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object realImage;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        ImageReader reader = (ImageReader) org.robolectric.util.ReflectionHelpers.getField(realImage, "this$0");
        int width = reader.getWidth();
        int height = reader.getHeight();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeClass.getDeclaredConstructor(realImage.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, plane.newInstance(realImage, width * 4, 4, ByteBuffer.allocateDirect(width * height * 4)));
        return planes;
    }
}
