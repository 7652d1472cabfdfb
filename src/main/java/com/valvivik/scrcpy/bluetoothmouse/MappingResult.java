/*
 * Immutable pair of a button mapping configuration and an enabled flag.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class MappingResult
{
    public final boolean enabled;
    public final ButtonMappingConfig mapping;

    public MappingResult(ButtonMappingConfig mapping, boolean enabled)
    {
        this.mapping = mapping;
        this.enabled = enabled;
    }
}
