/*
 * Adapts one DeviceInfoCollector getter to the StringSupplier interface, choosing the getter by an
 * index fixed at construction.
 */
package com.valvivik.scrcpy.device;

public final class DeviceInfoSupplier implements DeviceInfoCollector.StringSupplier {
    public final int index;

    public DeviceInfoSupplier(int index) {
        this.index = index;
    }

    @Override
    public final String get() {
        // Indexes 0 to 5 select brand, model, manufacturer, display ID, Android version and OS
        // version; any other value, negatives included, returns the hardware string.
        switch (this.index) {
            case 0:
                return DeviceInfoCollector.getBrand();
            case 1:
                return DeviceInfoCollector.getModel();
            case 2:
                return DeviceInfoCollector.getManufacturer();
            case 3:
                return DeviceInfoCollector.getDisplayId();
            case 4:
                return DeviceInfoCollector.getAndroidVersion();
            case 5:
                return DeviceInfoCollector.getOsVersion();
            default:
                return DeviceInfoCollector.getHardware();
        }
    }
}
