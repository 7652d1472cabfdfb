/*
 * Gathers device information as JSON in three groups chosen by name: static, realtime and network.
 * Static data comes from Build fields, /proc/meminfo, StatFs, the display wrapper and sysfs. It is
 * kept in a static field and written as indented JSON to a runtime cache file, and later
 * non-forced calls try memory, then the file, before reading it again. Realtime and network data
 * are read again on every call. Battery and MAC readers fall back from sysfs files to the dumpsys
 * and ip shell commands, and most readers return 0, "" or a default instead of throwing.
 */
package com.valvivik.scrcpy.device;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备信息收集器
 *
 * 支持模块化收集：static / realtime / network
 * static 支持三级缓存：
 *   L1 内存（重启后消失）
 *   L2 文件（持久化）
 *   L3 真实读取（L1/L2 未命中或强制刷新时），读取后写回文件 + 内存
 * realtime / network 每次请求时真实读取，不缓存
 */
public class DeviceInfoCollector {
    private static final String TAG = "DeviceInfoCollector";
    /**
     * Created lazily under the class lock in getInstance. The caches below are static fields, so
     * they are shared however many instances might exist.
     */
    private static DeviceInfoCollector instance = null;

    /** 单例 */
    public static synchronized DeviceInfoCollector getInstance() {
        if (instance == null) {
            instance = new DeviceInfoCollector();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a collector.
     */
    private DeviceInfoCollector() {}

    /** static 模块缓存（L1） */
    private static JSONObject cachedStaticInfo = null;
    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 1.5 gives "1.5" and 2.0 gives
     * "2".
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#.##");
    /**
     * Absolute sysfs battery directory once found. It stays null when none matches, so every
     * battery read repeats the directory scan in that case.
     */
    private static String cachedBatteryPath = null;

    // ==================== 三模块收集 ====================

    /**
     * 收集指定模块的信息
     *
     * @param module       模块名：static / realtime / network
     * @param forceRefresh true=强制刷新 static（跳过缓存，读取后写回文件+内存；realtime/network 忽略此参数）
     *                     false=正常读取 static（L1 → L2 → L3 读取后写回文件+内存）
     * @return JSONObject   该模块的数据
     */
    public JSONObject collect(String module, boolean forceRefresh) {
        try {
            // A null module makes the switch throw NullPointerException, which the catch below
            // turns into an empty object.
            switch (module) {
                case "static":
                    return collectStatic(forceRefresh);
                case "realtime":
                    return collectRealtime();
                case "network":
                    return collectNetwork();
                default:
                    Logger.warn(TAG + ": 未知模块: " + module);
                    return new JSONObject();
            }
        } catch (Exception e) {
            // Any exception, including an unknown module, yields an empty JSONObject, so callers
            // can tell failures apart only through the log.
            Logger.error(TAG + ": 收集信息失败: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * static 模块收集策略
     *
     * forceRefresh=false（普通请求）：
     *   L1 内存命中 → 返回内存数据
     *   L2 文件命中 → 返回文件数据，写入内存
     *   L3 真实读取 → 读取后写回文件 + 写入内存
     *
     * forceRefresh=true（强制刷新）：
     *   直接真实读取，读取后写回文件 + 写入内存
     */
    private JSONObject collectStatic(boolean forceRefresh) {
        // A forced refresh skips both cache levels but still overwrites both below.
        if (!forceRefresh) {
            if (cachedStaticInfo != null) {
                Logger.debug(TAG + ": static L1 命中（内存）");
                // Returns the shared cached object itself, so a caller that mutates it changes
                // what every later call receives.
                return cachedStaticInfo;
            }

            // Null means the file is missing or unparsable, and the code falls through to a real
            // read.
            JSONObject cached = readStaticFromFile();
            if (cached != null) {
                cachedStaticInfo = cached;
                Logger.debug(TAG + ": static L2 命中（文件）");
                return cachedStaticInfo;
            }
        }

        Logger.debug(TAG + ": static L3 真实读取");
        // Whatever comes back is cached and persisted, even an object only partly filled after an
        // exception. Later non-forced calls serve it until a forced refresh.
        JSONObject result = collectStaticReal();
        cachedStaticInfo = result;
        // Memory is updated first, so a failed file write, which is only logged, still leaves L1
        // filled for this process.
        writeStaticToFile(result);
        return result;
    }

    // ==================== static 模块 ====================

    /**
     * 真实读取 static 数据
     * 包含：设备标识、系统信息、硬件信息、存储容量、屏幕参数
     */
    private JSONObject collectStaticReal() {
        JSONObject info = new JSONObject();
        try {
            // safeGetString turns a null or throwing read into "", so buildDeviceName and the puts
            // never see null.
            String brand = safeGetString(() -> Build.BRAND, "");
            String model = safeGetString(() -> Build.MODEL, "");
            // E.g. brand "Xiaomi" with model "Xiaomi 13" gives "Xiaomi 13", and brand "Google"
            // with model "Pixel 7" gives "Google Pixel 7".
            String finalName = buildDeviceName(brand, model);

            info.put("name", finalName);
            info.put("brand", brand);
            info.put("manufacturer", safeGetString(() -> Build.MANUFACTURER, ""));
            info.put("model", model);
            info.put("buildId", safeGetString(() -> Build.DISPLAY, ""));

            info.put("androidVersion", safeGetString(() -> Build.VERSION.RELEASE, ""));
            info.put("apiLevel", Build.VERSION.SDK_INT);
            info.put("kernelVersion", safeGetString(() -> System.getProperty("os.version"), ""));

            info.put("cpu", safeGetString(() -> Build.HARDWARE, ""));
            info.put("cpuCores", Runtime.getRuntime().availableProcessors());
            info.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
            // True when the device lists at least one 64-bit ABI.
            info.put("is64Bit", Build.SUPPORTED_64_BIT_ABIS.length > 0);

            // Stored as readable strings from formatSize, not byte counts. A failed read gives 0,
            // which becomes "0B".
            info.put("memoryTotal", formatSize(getTotalMemoryBytes()));
            info.put("storageTotal", formatSize(getTotalStorageBytes()));

            // Always three ints, left at zero when display info is unavailable.
            int[] screenInfo = getScreenInfo();
            info.put("screenWidth", screenInfo[0]);
            info.put("screenHeight", screenInfo[1]);
            info.put("ppi", screenInfo[2]);

            // Empty string when no source yields an accepted address.
            info.put("macAddress", getMacAddress());
        } catch (Exception e) {
            // An exception here stops the remaining puts, but keys already added are kept and
            // returned.
            Logger.error(TAG + ": collectStaticReal 失败: " + e.getMessage());
        }
        return info;
    }

    // ==================== realtime 模块 ====================

    /**
     * 真实读取 realtime 数据
     * 包含：内存使用、存储使用、电池信息、系统运行时间
     */
    private JSONObject collectRealtime() {
        JSONObject info = new JSONObject();
        try {
            long totalMem = getTotalMemoryBytes();
            long availMem = getAvailableMemoryBytes();
            // E.g. a total of 8,000,000,000 and 2,000,000,000 available give 6,000,000,000 used
            // and 75.0 percent. If MemAvailable is missing, available reads as 0 and the percent
            // becomes 100.
            long usedMem = totalMem - availMem;
            // Guards the division when the total read failed and returned 0.
            double memPercent = totalMem > 0 ? (usedMem * 100.0 / totalMem) : 0;
            info.put("memoryUsed", formatSize(usedMem));
            info.put("memoryTotal", formatSize(totalMem));
            info.put("memoryPercent", round2(memPercent));

            long totalStorage = getTotalStorageBytes();
            long availStorage = getAvailableStorageBytes();
            long usedStorage = totalStorage - availStorage;
            // Same calculation as memory, for the /data partition.
            double storagePercent = totalStorage > 0 ? (usedStorage * 100.0 / totalStorage) : 0;
            info.put("storageUsed", formatSize(usedStorage));
            info.put("storageTotal", formatSize(totalStorage));
            info.put("storagePercent", round2(storagePercent));

            info.put("batteryLevel", getBatteryLevel());
            info.put("batteryTemp", getBatteryTemp());
            info.put("batteryStatus", getBatteryStatus());
            info.put("batteryHealth", getBatteryHealth());

            // Seconds since boot, counting deep sleep, truncated by integer division.
            info.put("uptime", SystemClock.elapsedRealtime() / 1000);
        } catch (Exception e) {
            Logger.error(TAG + ": collectRealtime 失败: " + e.getMessage());
        }
        return info;
    }

    // ==================== network 模块 ====================

    /**
     * 真实读取 network 数据
     * 包含：IPv4 和 IPv6 地址
     */
    private JSONObject collectNetwork() {
        JSONObject info = new JSONObject();
        try {
            String[] ips = getIpAddresses();
            info.put("ipv4", ips[0]);
            info.put("ipv6", ips[1]);
        } catch (Exception e) {
            Logger.error(TAG + ": collectNetwork 失败: " + e.getMessage());
        }
        return info;
    }

    // ==================== 文件缓存（仅 static） ====================

    /**
     * 从文件读取 static 缓存
     * @return 缓存数据，文件不存在或读取失败返回 null
     */
    private JSONObject readStaticFromFile() {
        try {
            File file = new File(RuntimePaths.get().getDeviceInfoCacheFile());
            // Checking existence first makes a missing file a silent miss instead of a logged
            // exception.
            if (!file.exists()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators. This is harmless for JSON because raw
                    // newlines appear only as whitespace between tokens.
                    sb.append(line);
                }
            }
            // Malformed content throws here and is caught below, giving null, so the caller does a
            // real read.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Logger.debug(TAG + ": 读取缓存文件失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将 static 数据写入缓存文件
     */
    private void writeStaticToFile(JSONObject data) {
        try {
            File dir = new File(RuntimePaths.get().getDeviceValvivikDir());
            if (!dir.exists()) {
                // The mkdirs result is not checked. If the directory still doesn't exist, opening
                // the stream throws and the warning below is logged.
                dir.mkdirs();
            }
            // FileOutputStream truncates an existing file, so the cache is replaced as a whole.
            try (FileOutputStream fos = new FileOutputStream(RuntimePaths.get().getDeviceInfoCacheFile())) {
                fos.write(data.toString(2).getBytes("UTF-8"));
            }
            Logger.debug(TAG + ": static 缓存已写入文件");
        } catch (Exception e) {
            Logger.warn(TAG + ": 写入缓存文件失败: " + e.getMessage());
        }
    }

    // ==================== 私有读取方法 ====================

    private long getTotalMemoryBytes() {
        return readMemInfoValue("MemTotal");
    }

    private long getAvailableMemoryBytes() {
        return readMemInfoValue("MemAvailable");
    }

    /**
     * Lines look like "MemTotal:       7845120 kB". Splitting on whitespace gives the number at
     * index 1, which is multiplied by 1024, e.g. 8,033,402,880 bytes, shown later as "8.03GB". The
     * colon in the prefix stops a key from matching a longer key that starts with it. A missing
     * key or a read failure returns 0.
     */
    private long readMemInfoValue(String key) {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(key + ":")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        return Long.parseLong(parts[1]) * 1024L;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG + ": 读取 " + key + " 失败: " + e.getMessage());
        }
        return 0;
    }

    private long getTotalStorageBytes() {
        try {
            // Measures only the partition holding the data directory.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getTotalBytes();
        } catch (Exception e) {
            Logger.debug(TAG + ": 获取存储总量失败: " + e.getMessage());
        }
        return 0;
    }

    private long getAvailableStorageBytes() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            Logger.debug(TAG + ": 获取可用存储失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * If sysfs capacity parses, it is used. An unparsable value falls through to dumpsys. An
     * unreadable capacity file returns 0 with no dumpsys attempt. No battery directory at all goes
     * straight to dumpsys.
     */
    private int getBatteryLevel() {
        String path = getBatteryPath();

        if (!path.isEmpty()) {
            String capacity = readFileContent(path + "/capacity");
            if (capacity != null) {
                try {
                    return Integer.parseInt(capacity.trim());
                } catch (Exception e) {
                    // 解析失败，尝试 dumpsys
                }
            } else {
                return 0;
            }
        }

        // sysfs 不可用，尝试从 dumpsys battery 获取
        return getBatteryInfoFromDumpsys("level", 0);
    }

    /**
     * 从 dumpsys battery 获取电池相关信息（备选方案）
     * @param key 信息键名（如 "level", "temperature", "status", "health"）
     * @param defaultValue 默认值
     * @return 解析后的数值，失败返回默认值
     */
    private int getBatteryInfoFromDumpsys(String key, int defaultValue) {
        // Runs "dumpsys battery", trims each line and parses the text after "key:" as an int. E.g.
        // "  level: 85" with key "level" gives 85. The first parseable match wins, and non-numeric
        // matches keep the scan going. If the command can't run or reading fails, the default is
        // returned.
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"dumpsys", "battery"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int result = defaultValue;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(key + ":")) {
                    String value = line.substring(key.length() + 1).trim();
                    try {
                        result = Integer.parseInt(value);
                        break;
                    } catch (NumberFormatException e) {
                        // 继续解析其他行
                    }
                }
            }
            reader.close();
            // Waits for the command to exit after its output is closed. The exit code is ignored.
            process.waitFor();
            return result;
        } catch (Exception e) {
            // dumpsys 执行失败，返回默认值
            return defaultValue;
        }
    }

    /**
     * The raw value is in tenths of a degree, e.g. 312 gives 31.2. An unreadable temp file with a
     * known battery path gives 0.0 and skips dumpsys.
     */
    private double getBatteryTemp() {
        String path = getBatteryPath();
        double temp = 0;

        if (!path.isEmpty()) {
            String tempStr = readFileContent(path + "/temp");
            if (tempStr != null) {
                try {
                    temp = Integer.parseInt(tempStr.trim());
                } catch (Exception e) {
                    // sysfs 解析失败，尝试 dumpsys
                    temp = getBatteryInfoFromDumpsys("temperature", 0);
                }
            }
        } else {
            // sysfs 不可用，尝试从 dumpsys 获取温度
            temp = getBatteryInfoFromDumpsys("temperature", 0);
        }

        // 温度以 0.1℃ 为单位
        return temp / 10.0;
    }

    private String getBatteryStatus() {
        String path = getBatteryPath();

        if (!path.isEmpty()) {
            String status = readFileContent(path + "/status");
            if (status != null) {
                return status.trim();
            }
        }

        // sysfs 不可用，尝试从 dumpsys battery 获取
        int statusCode = getBatteryInfoFromDumpsys("status", 1);
        // Only codes 2 to 5 have labels, and any other code maps to "Unknown".
        switch (statusCode) {
            case 2: return "Charging";
            case 3: return "Discharging";
            case 4: return "Not charging";
            case 5: return "Full";
            default: return "Unknown";
        }
    }

    private String getBatteryHealth() {
        String path = getBatteryPath();

        if (!path.isEmpty()) {
            String health = readFileContent(path + "/health");
            if (health != null) {
                return health.trim();
            }
        }

        // sysfs 不可用，尝试从 dumpsys battery 获取
        int healthCode = getBatteryInfoFromDumpsys("health", 1);
        // Codes 2, 3, 4, 5 and 7 have labels, and everything else, including 6 and the default 1,
        // maps to "Unknown".
        switch (healthCode) {
            case 2: return "Good";
            case 3: return "Overheat";
            case 4: return "Dead";
            case 5: return "Over voltage";
            case 7: return "Cold";
            default: return "Unknown";
        }
    }

    /**
     * The first pass wants an entry whose lowercased name contains "battery" and which has a
     * capacity or status file. The second pass takes any entry with a capacity file. E.g. with
     * "usb", "BMS" and "battery", the first pass picks "battery". listFiles returns entries in no
     * guaranteed order, so among several candidates the pick can vary.
     */
    private String getBatteryPath() {
        if (cachedBatteryPath != null) return cachedBatteryPath;

        File dir = new File("/sys/class/power_supply");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName().toLowerCase();
                    if (name.contains("battery")) {
                        File capacityFile = new File(file, "capacity");
                        if (capacityFile.exists() || new File(file, "status").exists()) {
                            cachedBatteryPath = file.getAbsolutePath();
                            Logger.debug(TAG + ": 找到电池路径 (name match): " + cachedBatteryPath);
                            return cachedBatteryPath;
                        }
                    }
                }

                for (File file : files) {
                    File capacityFile = new File(file, "capacity");
                    if (capacityFile.exists()) {
                        cachedBatteryPath = file.getAbsolutePath();
                        Logger.debug(TAG + ": 找到电池路径 (capacity match): " + cachedBatteryPath);
                        return cachedBatteryPath;
                    }
                }
            }
        }

        Logger.warn(TAG + ": 未找到电池路径，将使用 dumpsys battery 备选方案");
        // The empty string tells each battery reader to use dumpsys instead.
        return "";
    }

    private String getMacAddress() {
        // These names are tried first, in this order. Then every interface except lo is tried, and
        // finally the ip command for wlan0 and then eth0.
        String[] interfaces = {"wlan0", "eth0", "wlan1"};

        for (String iface : interfaces) {
            String path = "/sys/class/net/" + iface + "/address";
            String mac = readFileContent(path);
            if (isValidMac(mac)) {
                return mac.trim();
            }
        }

        try {
            File netDir = new File("/sys/class/net");
            File[] files = netDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // Loopback is skipped so its address is never reported.
                    if (name.equals("lo")) continue;

                    File addrFile = new File(file, "address");
                    if (addrFile.exists()) {
                        String mac = readFileContent(addrFile.getPath());
                        if (isValidMac(mac)) {
                            return mac.trim();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG + ": 遍历网络接口失败: " + e.getMessage());
        }

        // The ip fallback already returns a trimmed token, so no trim is needed here.
        String mac = getMacFromIpAddr("wlan0");
        if (isValidMac(mac)) return mac;
        mac = getMacFromIpAddr("eth0");
        if (isValidMac(mac)) return mac;

        return "";
    }

    /**
     * Scans "ip addr show" output for a "link/ether" line and returns its second token. E.g.
     * "link/ether 12:34:56:78:9a:bc brd ff:ff:ff:ff:ff:ff" gives "12:34:56:78:9a:bc". No match or
     * any failure returns "".
     */
    private String getMacFromIpAddr(String ifaceName) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"ip", "addr", "show", ifaceName});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("link/ether ")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        reader.close();
                        process.waitFor();
                        return parts[1];
                    }
                }
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            Logger.debug(TAG + ": ip addr show " + ifaceName + " 失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * Rejects null, empty and the two fixed addresses listed. The format of any other string is
     * not checked.
     */
    private boolean isValidMac(String mac) {
        return mac != null && !mac.isEmpty()
                && !mac.equals("00:00:00:00:00:00")
                && !mac.equals("02:00:00:00:00:00");
    }

    private int[] getScreenInfo() {
        // Index 0 holds the width, 1 the height and 2 densityDpi, which the caller stores as
        // "ppi".
        int[] info = new int[]{0, 0, 0};
        try {
            ScreenInfo screenInfo = DisplayManager.getInstance().getScreenInfo();
            if (screenInfo != null) {
                info[0] = screenInfo.width;
                info[1] = screenInfo.height;
                info[2] = screenInfo.densityDpi;
            }
        } catch (Exception e) {
            Logger.debug(TAG + ": 获取屏幕信息失败: " + e.getMessage());
        }
        return info;
    }

    /**
     * Keeps the first IPv4 and the first IPv6 address seen on up, non-loopback interfaces, in
     * enumeration order, and ignores later ones. Link-local IPv6 addresses are not excluded. If
     * getNetworkInterfaces returns null, Collections.list throws, and the catch leaves both values
     * "".
     */
    private String[] getIpAddresses() {
        String ipv4 = "";
        String ipv6 = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface iface : Collections.list(interfaces)) {
                if (iface.isLoopback() || !iface.isUp()) continue;
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String ip = addr.getHostAddress();
                    if (addr instanceof Inet4Address && ipv4.isEmpty()) {
                        ipv4 = ip;
                    } else if (addr instanceof Inet6Address && ipv6.isEmpty()) {
                        // 去掉 IPv6 地址中的作用域后缀（%iface）
                        int idx = ip.indexOf('%');
                        // E.g. "fe80::1%wlan0" becomes "fe80::1". idx > 0 leaves a string starting
                        // with '%' unchanged.
                        ipv6 = idx > 0 ? ip.substring(0, idx) : ip;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG + ": 获取 IP 地址失败: " + e.getMessage());
        }
        return new String[]{ipv4, ipv6};
    }

    /**
     * Reads only the first line. A missing file, an empty file or any read error gives null.
     */
    private String readFileContent(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            return br.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The case-insensitive prefix check keeps the brand from appearing twice. An empty brand with
     * a null model gives "".
     */
    private String buildDeviceName(String brand, String model) {
        if (brand == null || brand.isEmpty()) {
            return model != null ? model : "";
        }
        if (model == null || model.isEmpty()) {
            return brand;
        }
        if (model.toLowerCase().startsWith(brand.toLowerCase())) {
            return model;
        }
        return brand + " " + model;
    }

    /**
     * Uses decimal steps of 1000, not 1024. E.g. 1,500,000 bytes gives kb 1500, then mb 1.5, so
     * "1.5MB". Zero or negative input gives "0B".
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) return "0B";
        double kb = bytes / 1000.0;
        if (kb < 1000) return SIZE_FORMAT.format(kb) + "KB";
        double mb = kb / 1000.0;
        if (mb < 1000) return SIZE_FORMAT.format(mb) + "MB";
        double gb = mb / 1000.0;
        if (gb < 1000) return SIZE_FORMAT.format(gb) + "GB";
        double tb = gb / 1000.0;
        return SIZE_FORMAT.format(tb) + "TB";
    }

    private double round2(double value) {
        // E.g. 66.6666 becomes 6666.66, rounds to 6667 and gives 66.67.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Lets safeGetString take field reads as lambdas, so a read that throws is evaluated inside
     * its try.
     */
    @FunctionalInterface
    public interface StringSupplier {
        String get();
    }

    /**
     * Returns the default when the supplier yields null or throws any Exception.
     */
    private String safeGetString(StringSupplier supplier, String defaultValue) {
        try {
            String value = supplier.get();
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
