/*
 * Defines the built-in button table as an ordered immutable list. From that list, at class load,
 * it builds an immutable lookup by Linux code that keeps the same order.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DefaultButtonMappings
{
    /**
     * Codes run from 0x111 to 0x117 in order. The only defaults used are BACK, FORWARD and IGNORE,
     * and IGNORE entries resolve to no key.
     */
    public static final List DEFAULTS = Collections.unmodifiableList(Arrays.asList(
            new ButtonBinding(0x111, "BTN_RIGHT", MouseButtonAction.BACK),
            new ButtonBinding(0x112, "BTN_MIDDLE", MouseButtonAction.IGNORE),
            new ButtonBinding(0x113, "BTN_SIDE", MouseButtonAction.BACK),
            new ButtonBinding(0x114, "BTN_EXTRA", MouseButtonAction.FORWARD),
            new ButtonBinding(0x115, "BTN_FORWARD", MouseButtonAction.FORWARD),
            new ButtonBinding(0x116, "BTN_BACK", MouseButtonAction.BACK),
            new ButtonBinding(0x117, "BTN_TASK", MouseButtonAction.IGNORE)));

    public static final Map DEFAULT_BY_CODE;

    /**
     * If a code appeared twice, the later binding would replace the earlier one in the lookup
     * while both stayed in DEFAULTS.
     */
    static
    {
        Map defaults = new LinkedHashMap();
        for (ButtonBinding binding : (List<ButtonBinding>) DEFAULTS) defaults.put(Integer.valueOf(binding.linuxCode), binding);
        DEFAULT_BY_CODE = Collections.unmodifiableMap(defaults);
    }
}
