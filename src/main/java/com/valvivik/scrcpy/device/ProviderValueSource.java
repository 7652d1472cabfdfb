/*
 * Wraps one of three DeviceInfoProvider lookups on a given provider as a ValueSource that
 * TvDeviceIdResolver can poll.
 */
package com.valvivik.scrcpy.device;

public final class ProviderValueSource implements TvDeviceIdResolver.ValueSource {
    public final int index;
    public final DeviceInfoProvider provider;

    public ProviderValueSource(DeviceInfoProvider provider, int index) {
        this.index = index;
        this.provider = provider;
    }

    @Override
    public String get() {
        // Index 0 reads the stored id and 1 uses the command lookup; every other index, including
        // negative ones, uses the resolver lookup.
        switch (index) {
            case 0:
                return DeviceInfoProvider.storedDeviceId(provider);
            case 1:
                return DeviceInfoProvider.androidIdFromCommand(provider);
            default:
                return DeviceInfoProvider.androidIdFromResolver(provider);
        }
    }
}
