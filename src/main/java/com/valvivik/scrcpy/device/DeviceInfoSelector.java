/*
 * Returns one device property chosen by a fixed integer index, so a single class can serve either
 * as a DeviceInfoCollector string supplier or as a TvDeviceIdResolver value source.
 */
package com.valvivik.scrcpy.device;

/**
 * Supplies one device value, selected by index.
 */
public final class DeviceInfoSelector
        implements DeviceInfoCollector.StringSupplier, TvDeviceIdResolver.ValueSource {
    public final int index;

    public DeviceInfoSelector(int index) {
        this.index = index;
    }

    @Override
    public String get() {
        // Indexes 0 to 6 each read one DeviceInfoCollector property; any other value, including
        // negative ones, falls to the default and generates a new UUID on every call.
        switch (index) {
            case 0:
                return DeviceInfoCollector.getBrand();
            case 1:
                return DeviceInfoCollector.getModel();
            case 2:
                return DeviceInfoCollector.getManufacturer();
            case 3:
                return DeviceInfoCollector.getBuildDisplay();
            case 4:
                return DeviceInfoCollector.getAndroidRelease();
            case 5:
                return DeviceInfoCollector.getOsVersion();
            case 6:
                return DeviceInfoCollector.getHardware();
            default:
                return DeviceInfoProvider.generateUuid();
        }
    }
}
