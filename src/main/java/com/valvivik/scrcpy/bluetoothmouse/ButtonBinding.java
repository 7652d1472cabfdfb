/*
 * Immutable pairing of a Linux input button code with its symbolic name and the MouseButtonAction
 * used when no override is set.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class ButtonBinding
{
    public final int linuxCode;
    public final MouseButtonAction defaultAction;
    public final String symbolicName;

    public ButtonBinding(int linuxCode, String symbolicName, MouseButtonAction defaultAction)
    {
        this.linuxCode = linuxCode;
        this.symbolicName = symbolicName;
        this.defaultAction = defaultAction;
    }
}
