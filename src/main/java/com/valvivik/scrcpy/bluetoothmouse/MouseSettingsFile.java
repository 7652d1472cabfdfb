/*
 * Loads mouse settings from one properties file, which the constructor picks. The file holds
 * either the intercept switch, the button mappings or the motion settings. Each constructor builds
 * a PropertiesFile and initializes it, and the synchronized loaders then read through that shared
 * store. A loader treats a null load result as "use defaults". Any parse or validation failure is
 * logged, the stored file is discarded, and the loader falls back to defaults. The caller must use
 * the loader that matches the kind the object was built with, because each loader expects its own
 * keys.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import persistence.PropertiesFile;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class MouseSettingsFile {
  public final PropertiesFile store;

  /**
   * Always opens the motion settings file, with the directories given by the caller instead of the
   * ones derived from RuntimePaths.
   */
  public MouseSettingsFile(final File runtimeRoot, final File settingsDir) {
    store = new PropertiesFile("BtMouseMotionStore", runtimeRoot, settingsDir, "external-mouse-motion-settings.properties");
    store.initialize();
  }

  /**
   * Long.parseLong throws NumberFormatException on null or non-numeric text; zero and negative
   * values are rejected too. The loaders catch both.
   */
  public static long parseSettingsRevision(final String value) {
    long revision = Long.parseLong(value);
    if (revision <= 0) throw new IllegalArgumentException("非正整数");
    return revision;
  }

  public static long parseMappingRevision(final String value) {
    final long revision = Long.parseLong(value);
    if (revision <= 0) throw new IllegalArgumentException("非正整数");
    return revision;
  }

  /**
   * Requires exactly the five motion keys; a missing key or any extra key, even an unrelated one,
   * makes the whole file invalid.
   */
  public static void validateMotionKeys(final Properties properties) {
    if (properties.size() != 5 || !properties.containsKey("schemaVersion") ||
      !properties.containsKey("settingsRevision") || !properties.containsKey("defaultsVersion") ||
      !properties.containsKey("cursorSpeedMultiplier") || !properties.containsKey("touchSpeedMultiplier"))
      throw new IllegalArgumentException("配置字段不完整或含未知字段");
  }

  // kind：1 为拦截开关设置，2 为按键映射，其他为运动设置
  public MouseSettingsFile(final int kind) {
    // Settings live in the valvivik/settings folder under the runtime root. The intercept and
    // motion stores get the runtime root as their first directory, while the button store gets
    // settingsDir for both.
    final File settingsDir = new File(RuntimePaths.get().getRuntimeRoot(), "valvivik/settings");
    if (kind == 1) {
      store = new PropertiesFile("BtMouseSettings", new File(RuntimePaths.get().getRuntimeRoot()), settingsDir,
        "bluetooth-mouse-intercept.properties");
      store.initialize();
    } else if (kind == 2) {
      store = new PropertiesFile("BtMouseButtonStore", settingsDir, settingsDir, "bluetooth-mouse-button-mappings.properties");
      store.initialize();
    } else {
      store = new PropertiesFile("BtMouseMotionStore", new File(RuntimePaths.get().getRuntimeRoot()), settingsDir,
        "external-mouse-motion-settings.properties");
      store.initialize();
    }
  }

  /**
   * kind == 2 selects the button mapping file in settingsDir. Any other value selects the motion settings
   * file.
   */
  public MouseSettingsFile(final File settingsDir, final int kind) {
    if (kind == 2) {
      store = new PropertiesFile("BtMouseButtonStore", settingsDir, settingsDir, "bluetooth-mouse-button-mappings.properties");
      store.initialize();
    } else {
      store = new PropertiesFile("BtMouseMotionStore", new File(RuntimePaths.get().getRuntimeRoot()), settingsDir,
        "external-mouse-motion-settings.properties");
      store.initialize();
    }
  }

  /**
   * Builds a ButtonMappingConfig of overrides from "button.<code>" keys. Buttons without a key are
   * left for the defaults to cover.
   */
  public synchronized ButtonMappingConfig loadButtonMappings() {
    try {
      final Properties properties = store.load();
      // A null load returns the empty config without discarding anything, unlike the failure path
      // below.
      if (properties == null) return ButtonMappingConfig.empty();
      final int schemaVersion = Integer.parseInt(properties.getProperty("schemaVersion"));
      if (schemaVersion <= 0) throw new IllegalArgumentException("非正整数");
      final long revision = parseMappingRevision(properties.getProperty("mappingRevision"));
      // defaultsVersion is only checked to be a positive int; any such value is accepted.
      if (Integer.parseInt(properties.getProperty("defaultsVersion")) <= 0)
        throw new IllegalArgumentException("非正整数");
      // Checked after the revision and defaultsVersion are parsed, so a bad revision is what gets
      // reported even in a file with the wrong schema.
      if (schemaVersion != 1) throw new IllegalArgumentException("schemaVersion");
      final Map<Integer, MouseButtonAction> overrides = new LinkedHashMap<>();
      for (final String key : properties.stringPropertyNames()) {
        if ("schemaVersion".equals(key) || "mappingRevision".equals(key) ||
          "defaultsVersion".equals(key)) continue;
        // Any key other than the three header keys must carry the button. prefix. For example,
        // "button.3" parses to code 3, and "btn.3" rejects the file.
        if (!key.startsWith("button.")) throw new IllegalArgumentException(key);
        final int buttonCode = Integer.parseInt(key.substring("button.".length()));
        // Only codes that already have a default mapping can be overridden.
        if (!DefaultButtonMappings.DEFAULT_BY_CODE.containsKey(buttonCode))
          throw new IllegalArgumentException(key);
        MouseButtonAction action = null;
        final String value = properties.getProperty(key);
        if (value != null) {
          try {
            action = MouseButtonAction.valueOf(value);
          } catch (IllegalArgumentException ignored) {
          }
        }
        // A missing value or a name that isn't an exact MouseButtonAction constant rejects the
        // whole file, not just this entry.
        if (action == null) throw new IllegalArgumentException(key);
        overrides.put(buttonCode, action);
      }
      final ButtonMappingConfig config = new ButtonMappingConfig(revision, overrides);
      Logger.info("BtMouseButtonStore 配置加载 revision=" + revision +
        " defaultsVersion=1" +
        " overrides=" + overrides.size());
      return config;
    } catch (final IOException | RuntimeException e) {
      Logger.error("BtMouseButtonStore 配置损坏，回退通用默认: " + e.getMessage());
      store.discard();
      return ButtonMappingConfig.empty();
    }
  }

  /**
   * Reads and checks the five motion keys, then builds MouseMotionSettings, whose constructor
   * checks the revision and multipliers again.
   */
  public synchronized MouseMotionSettings loadMotionSettings() {
    try {
      final Properties properties = store.load();
      // The defaults are revision 1, cursor 1.0 and touch 0.6, the same values the failure path
      // returns.
      if (properties == null) return new MouseMotionSettings(1L, 1.0d,
        0.6d);
      validateMotionKeys(properties);
      final int schemaVersion = Integer.parseInt(properties.getProperty("schemaVersion"));
      if (schemaVersion <= 0) throw new IllegalArgumentException("非正整数");
      if (schemaVersion != 1) throw new IllegalArgumentException("schemaVersion");
      final long revision = parseSettingsRevision(properties.getProperty("settingsRevision"));
      final int defaultsVersion = Integer.parseInt(properties.getProperty("defaultsVersion"));
      if (defaultsVersion <= 0) throw new IllegalArgumentException("非正整数");
      // Files written under defaults version 1 or 2 are both accepted as they are; the log line
      // below records the stored version next to 2.
      if (defaultsVersion != 1 && defaultsVersion != 2)
        throw new IllegalArgumentException("defaultsVersion");
      // A multiplier outside 0.1..3.0 or a non-numeric value throws here and falls to the catch,
      // which discards the file.
      final MouseMotionSettings settings = new MouseMotionSettings(revision,
        Double.parseDouble(properties.getProperty("cursorSpeedMultiplier")),
        Double.parseDouble(properties.getProperty("touchSpeedMultiplier")));
      Logger.info("BtMouseMotionStore 配置加载 revision=" + revision +
        " cursorSpeed=" + settings.cursorSpeedMultiplier +
        " touchSpeed=" + settings.touchSpeedMultiplier +
        " storedDefaultsVersion=" + defaultsVersion +
        " effectiveDefaultsVersion=2");
      return settings;
    } catch (final IOException | RuntimeException e) {
      Logger.error("BtMouseMotionStore 配置损坏，回退完整默认: " + e.getMessage());
      store.discard();
      return new MouseMotionSettings(1L, 1.0d, 0.6d);
    }
  }

  /**
   * The switch is on only when the enabled value is exactly "true". A null load means off.
   */
  public synchronized boolean isEnabled() {
    try {
      final Properties properties = store.load();
      if (properties == null) return false;
      final String v = properties.getProperty("enabled");
      if ("true".equals(v)) return true;
      if ("false".equals(v)) return false;
      // Any other value, including a missing key, discards the file and reports off without
      // logging.
      store.discard();
      return false;
    } catch (final IOException | RuntimeException e) {
      Logger.error("BtMouseSettings 配置损坏，按关闭处理: " + e.getMessage());
      store.discard();
      return false;
    }
  }
}
