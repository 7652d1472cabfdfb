/*
 * Callback receiving a MouseStateSnapshot on success or an InterceptException on failure.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface InterceptResultListener
{
    void onSuccess(MouseStateSnapshot snapshot);

    void onError(BluetoothMouseInterceptCoordinator.InterceptException error);
}
