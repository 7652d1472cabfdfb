/*
 * Callback for an intercept request, receiving motion settings with a shell-reload flag, or an
 * InterceptException.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface InterceptCallback
{
    void onSuccess(MouseMotionSettings settings, boolean shellReloaded);

    void onError(BluetoothMouseInterceptCoordinator.InterceptException error);
}
