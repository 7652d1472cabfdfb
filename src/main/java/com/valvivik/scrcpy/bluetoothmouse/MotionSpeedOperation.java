/*
 * Changes one speed multiplier, cursor or touch, as a SettingsOperation against the coordinator's
 * MouseSettingsStore. Under the store's lock it checks the caller's revision against the current
 * settings and normalizes the new value. It keeps the other multiplier as it was, saves both, and
 * returns the ShellCommandRunner from the save.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class MotionSpeedOperation implements SettingsOperation
{
    public final BluetoothMouseInterceptCoordinator owner;
    public final long settingsRevision;
    public final double multiplier;
    public final String field;

    public MotionSpeedOperation(BluetoothMouseInterceptCoordinator owner,
                                long settingsRevision,
                                String field,
                                double multiplier)
    {
        this.owner = owner;
        this.settingsRevision = settingsRevision;
        this.field = field;
        this.multiplier = multiplier;
    }

    @Override
    public ShellCommandRunner run() throws ExternalMouseMotionSettingsManager.SettingsException
    {
        MouseSettingsStore config = owner.mouseConfig;
        ShellCommandRunner result;
        // Locking the store makes the revision check and the save one step with respect to other
        // code that locks the same object, such as ResetSpeedOperation.
        synchronized (config)
        {
            MouseMotionSettings current = (MouseMotionSettings) config.current;
            MouseSettingsStore.checkSettingsRevision(settingsRevision, current);
            double value;
            try
            {
                value = MouseMotionSettings.normalizeMultiplier(multiplier);
            }
            catch (IllegalArgumentException e)
            {
                // A rejected multiplier becomes a SettingsException with code INVALID_MULTIPLIER
                // and the original message.
                throw new ExternalMouseMotionSettingsManager.SettingsException("INVALID_MULTIPLIER", e.getMessage());
            }
            double cursorSpeed = current.cursorSpeedMultiplier;
            double touchSpeed = current.touchSpeedMultiplier;
            // Field names must match exactly; any name other than the two supported ones throws
            // INVALID_FIELD before anything is saved.
            if ("cursorSpeedMultiplier".equals(field))
            {
                cursorSpeed = value;
            }
            else
            {
                if (!"touchSpeedMultiplier".equals(field))
                {
                    throw new ExternalMouseMotionSettingsManager.SettingsException("INVALID_FIELD",
                            "不支持的运动设置字段");
                }
                touchSpeed = value;
            }
            result = config.saveMotionSettings(current, cursorSpeed, touchSpeed);
        }
        return result;
    }
}
