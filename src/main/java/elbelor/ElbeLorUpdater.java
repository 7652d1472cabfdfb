/*
 * Keeps the last known cursor halo settings in memory and applies a scale change only when the
 * caller's expected revision matches them. A change writes the next revision to the store's
 * properties file while holding a lock on the store. It then reads the file back and compares it
 * before replacing currentSettings. The revision check runs before that lock, against the settings
 * read when the call starts.
 */
package elbelor;

import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.elbelor.ElbeLorSettingsManager;
import com.valvivik.scrcpy.util.Logger;

import java.util.Properties;

import persistence.PropertiesFile;

/**
 * 串行化光标外观的读取版本比较与持久化写入。
 */
public final class ElbeLorUpdater {

    public final ElbeLorStore store;

    public volatile ElbeLorSettings currentSettings;

    public ElbeLorUpdater(ElbeLorStore store) {
        this.store = store;
        this.currentSettings = store.loadAppearance();
    }

    /**
     * 以写入开始时的内存 revision 为条件保存光标直径。
     *
     * @throws ElbeLorSettingsManager.SettingsException 当 revision 不一致或持久化失败
     */
    public ElbeLorResult updateScale(long expectedRevision, double cursorHaloScale)
            throws ElbeLorSettingsManager.SettingsException {
        // Read once, so every comparison in this call uses the same settings, even if another
        // thread replaces currentSettings meanwhile.
        ElbeLorSettings expected = currentSettings;
        if (expectedRevision <= 0L) {
            throw new ElbeLorSettingsManager.SettingsException(
                    "INVALID_ARGUMENT", "expectedRevision 无效");
        }
        if (expectedRevision != expected.revision) {
            throw new ElbeLorSettingsManager.SettingsException(
                    "REVISION_CONFLICT", "设置已被其他客户端修改");
        }

        // Built with the old revision only to validate and normalize the scale; an out-of-range
        // scale throws IllegalArgumentException from the constructor.
        ElbeLorSettings candidate = new ElbeLorSettings(
                expected.revision, ElbeLorSettings.DEFAULTS_VERSION, cursorHaloScale);
        // A request that normalizes to the stored value returns unchanged, with no write and no
        // new revision; for example, 1.004 against a stored 1.0.
        if (expected.defaultsVersion == candidate.defaultsVersion
                && Double.compare(expected.cursorHaloScale, candidate.cursorHaloScale) == 0) {
            return new ElbeLorResult(expected, false);
        }

        // Prevents the revision from overflowing when it is incremented.
        if (expected.revision == Long.MAX_VALUE) {
            throw new ElbeLorSettingsManager.SettingsException(
                    "PERSISTENCE_FAILED", "光标外观设置 revision 已耗尽");
        }
        ElbeLorSettings next = new ElbeLorSettings(
                expected.revision + 1L, ElbeLorSettings.DEFAULTS_VERSION, cursorHaloScale);
        boolean committed = false;
        synchronized (store) {
            Properties properties = new Properties();
            properties.setProperty("schemaVersion", Integer.toString(1));
            properties.setProperty("settingsRevision", Long.toString(next.revision));
            properties.setProperty("defaultsVersion", Integer.toString(next.defaultsVersion));
            properties.setProperty("cursorHaloScale", Double.toString(next.cursorHaloScale));
            // The store's holder must be a PropertiesFile; if save returns false, committed stays
            // false.
            if (((PropertiesFile) store.holder).save(properties, "Valvivik 光标外观设置")) {
                // 写入后重新读取，确认落盘内容与本次提交一致
                ElbeLorSettings reloaded = store.loadAppearance();
                committed = reloaded.revision == next.revision
                        && reloaded.defaultsVersion == next.defaultsVersion
                        && Double.compare(reloaded.cursorHaloScale, next.cursorHaloScale) == 0;
            }
        }
        // If the save fails or the file read back differs, the call throws and currentSettings
        // keeps its old value.
        if (!committed) {
            throw new ElbeLorSettingsManager.SettingsException(
                    "PERSISTENCE_FAILED", "电视端光标大小保存失败");
        }
        this.currentSettings = next;
        Logger.info("ElbeLor 设置已保存 revision="
                + next.revision
                + " cursorHaloScale="
                + next.cursorHaloScale);
        return new ElbeLorResult(next, true);
    }
}
