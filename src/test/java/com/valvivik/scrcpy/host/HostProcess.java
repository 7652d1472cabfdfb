package com.valvivik.scrcpy.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Host part of the test machine: Process.myPid() is this process's pid, as on a device. */
@Implements(Process.class)
public class HostProcess extends ShadowProcess {

    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
