/*
 * One settings change run against the mouse settings store, returning a ShellCommandRunner or
 * throwing SettingsException.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface SettingsOperation
{
    ShellCommandRunner run()
            throws ExternalMouseMotionSettingsManager.SettingsException;
}
