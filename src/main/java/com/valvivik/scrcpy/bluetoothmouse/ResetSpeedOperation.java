/*
 * Resets both motion speeds to fixed values as a SettingsOperation, after checking the caller's
 * revision under the store lock.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class ResetSpeedOperation implements SettingsOperation
{
    public final BluetoothMouseInterceptCoordinator owner;
    public final long settingsRevision;

    public ResetSpeedOperation(BluetoothMouseInterceptCoordinator owner, long settingsRevision)
    {
        this.owner = owner;
        this.settingsRevision = settingsRevision;
    }

    @Override
    public ShellCommandRunner run() throws ExternalMouseMotionSettingsManager.SettingsException
    {
        MouseSettingsStore config = owner.mouseConfig;
        ShellCommandRunner result;
        synchronized (config)
        {
            MouseMotionSettings current = (MouseMotionSettings) config.current;
            MouseSettingsStore.checkSettingsRevision(settingsRevision, current);
            // Passes cursor speed 1.0 and touch speed 0.6 in the same argument order as
            // MotionSpeedOperation; unlike that class, these values skip normalizeMultiplier.
            result = config.saveMotionSettings(current, 1.0, 0.6);
        }
        return result;
    }
}
