package com.valvivik.scrcpy.host;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** Host part of the test machine: the external storage directory is the device's /storage/emulated/0. */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStorageDirectory() {
        return new File("/storage/emulated/0");
    }
}
