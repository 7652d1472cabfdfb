/*
 * Contract for an HID transport: an availability check, a delivery toggle, start and stop, and
 * close.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface HidTransport {
    boolean isAvailable();

    void setDelivery(boolean enabled);

    boolean start();

    void stop();

    void close();
}
