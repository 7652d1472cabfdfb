package com.valvivik.scrcpy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Persistent key/value settings in the properties file that RuntimePaths names.
 */
public final class ConfigStorage {

    private static ConfigStorage instance;

    private final File file;
    private final Properties properties = new Properties();

    private ConfigStorage(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.warn("ConfigStorage 读取配置失败: " + e.getMessage());
            }
        }
    }

    public static synchronized ConfigStorage getInstance() {
        if (instance == null) {
            instance = new ConfigStorage(new File(RuntimePaths.get().getConfigFile()));
        }
        return instance;
    }

    /**
     * Drops the loaded settings, so the next getInstance reads the file of the current runtime path.
     */
    public static synchronized void resetForRuntimePath() {
        instance = null;
    }

    public synchronized String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public synchronized void putString(String key, String value) {
        properties.setProperty(key, value);
        save();
    }

    public synchronized void remove(String key) {
        if (properties.remove(key) != null) {
            save();
        }
    }

    private void save() {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Logger.warn("ConfigStorage 保存配置失败: " + e.getMessage());
        }
    }
}
