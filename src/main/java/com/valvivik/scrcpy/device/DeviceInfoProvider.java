/*
 * Reports facts about the device this process runs on: a persistent device ID, a display name, a
 * version string, an Android TV guess and LAN IPv4 addresses. One lazily created instance from
 * getInstance holds the config store, and the device ID and TV flag are cached in static fields
 * that are touched only inside that instance's synchronized methods. clearCache resets both caches
 * and removes the stored ID. The device ID is resolved in this order: memory, then config storage,
 * then ANDROID_ID, then a random UUID, and the chosen value is persisted. Address lookups walk the
 * network interfaces, preferring an address on the peer's subnet and otherwise the first private
 * IPv4 one.
 */
package com.valvivik.scrcpy.device;

import app.lifecycle.LogHelper;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valvivik.scrcpy.util.ConfigStorage;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备信息提供者
 * 获取设备名称、版本等基本信息
 */
public class DeviceInfoProvider {
    /**
     * Config storage key under which the resolved device ID persists across runs; getDeviceId
     * writes it and clearCache removes it.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * After this, the next getDeviceId call resolves the ID again from ANDROID_ID or a fresh UUID,
     * and the next isAndroidTv call runs detection again.
     */
    public synchronized void clearCache() {
        cachedDeviceId = null;
        cachedIsAndroidTv = null;
        storage.remove(KEY_DEVICE_ID);
        Logger.debug("Device ID cache cleared");
    }

    /**
     * Detect Android TV via Build information
     */
    private Boolean detectAndroidTvViaBuildInfo() {
        try {
            // Null Build fields become empty strings and all three are lowercased, so the
            // substring checks below ignore case and cannot throw.
            String device = Build.DEVICE != null ? Build.DEVICE.toLowerCase() : "";
            String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
            String product = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase() : "";

            Logger.debug("Build 信息: device=" + device + ", model=" + model + ", product=" + product);

            // Any of these substrings counts as a TV or box: for example, a model "mibox3" matches
            // on "box" and a product "xyz_tv" matches on "_tv".
            boolean detectedBox = device.contains("tv") || model.contains("tv") ||
                    product.contains("atv") || product.contains("_tv") ||
                    device.contains("box") || model.contains("box");

            return detectedBox;
        } catch (Exception e) {
            Logger.debug("Build 信息检测失败: " + e.getMessage());
        }

        // Reached only after an exception, so this method never returns null and isAndroidTv
        // always ends with a definite answer.
        return false;
    }

    /**
     * Detect Android TV via system properties
     */
    private Boolean detectAndroidTvViaSystemProperty() {
        try {
            String characteristics = execCommand("getprop ro.build.characteristics");
            if (characteristics != null && !characteristics.isEmpty()) {
                String chars = characteristics.toLowerCase().trim();
                Logger.debug("ro.build.characteristics: " + chars);
                // A "tv" or "mbx" anywhere in the characteristics value, e.g. "tv,nosdcard",
                // decides true at once without consulting the brand.
                if (chars.contains("tv") || chars.contains("mbx")) {
                    return true;
                }
            }

            String brand = execCommand("getprop ro.product.brand");
            if (brand != null) {
                String b = brand.toLowerCase().trim();
                Logger.debug("ro.product.brand: " + b);
                if (isKnownTvBoxBrand(b)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.debug("系统属性检测失败: " + e.getMessage());
        }

        // Null rather than false means no positive evidence, which makes isAndroidTv fall through
        // to the Build heuristic.
        return null;
    }

    /**
     * Execute command and return output
     */
    private String execCommand(String command) {
        try {
            // The command is split on single spaces with no quoting, so no single argument passed
            // through this helper can contain a space.
            Process process = Runtime.getRuntime().exec(command.split(" "));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first stdout line is captured; a command with no output yields null, and
            // the exit status is not consulted.
            String line = reader.readLine();
            reader.close();
            process.waitFor();
            return line;
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Tries the settings shell command first and the content resolver second; an empty string from
     * either counts as a miss, and null means both failed.
     */
    private String getAndroidId() {
        String androidId = getAndroidIdViaCommand();
        if (androidId != null && !androidId.isEmpty()) {
            Logger.debug("Got ANDROID_ID via settings command");
            return androidId;
        }

        androidId = getAndroidIdViaContentResolver();
        if (androidId != null && !androidId.isEmpty()) {
            Logger.debug("Got ANDROID_ID via ContentResolver");
            return androidId;
        }

        Logger.debug("Failed to get ANDROID_ID via all methods");
        return null;
    }

    private String getAndroidIdViaCommand() {
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[] { "settings", "get", "secure", "android_id" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String androidId = reader.readLine();
            reader.close();
            process.waitFor();

            // Output is accepted only with exit status 0 and a trimmed value that is neither blank
            // nor the literal text "null".
            if (process.exitValue() == 0 && androidId != null && !androidId.trim().isEmpty()
                    && !"null".equals(androidId.trim())) {
                return androidId.trim();
            }
        } catch (Exception e) {
            Logger.debug("Failed to get ANDROID_ID via command: " + e.getMessage());
        }
        return null;
    }

    private String getAndroidIdViaContentResolver() {
        try {
            // Each missing piece (availability, context, resolver) short-circuits to null so
            // getAndroidId treats it as a miss.
            if (!FakeContext.isAvailable()) {
                return null;
            }

            android.content.Context context = FakeContext.get();
            if (context == null) {
                return null;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }

            return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.debug("Failed to get ANDROID_ID via ContentResolver: " + e.getMessage());
            return null;
        }
    }

    /**
     * Static synchronized, so concurrent first calls construct only one instance.
     */
    public static synchronized DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider();
        }
        return instance;
    }

    private boolean isKnownTvBoxBrand(String brand) {
        String[] tvBoxBrands = {
                "dangbei", "xiaomi", "huawei", "skyworth", "hisense", "tcl",
                "konka", "changhong", "haier", "letv", "tmall", "tencent",
                "nvidia", "amazon", "roku", "google", "zte", "fiberhome",
                "chinamobile", "cmcc", "unicom", "telecom"
        };

        for (String tvBrand : tvBoxBrands) {
            // Substring match on a brand the caller already lowercased, so "xiaomi_tv" matches
            // "xiaomi"; the first hit returns true.
            if (brand.contains(tvBrand)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPrivateIp(String ip) {
        // Text-prefix test for the three private IPv4 ranges; a 172 address needs the second-octet
        // check because only 172.16 through 172.31 are private.
        return ip.startsWith("192.168.") ||
                ip.startsWith("10.") ||
                (ip.startsWith("172.") && isIn172Range(ip));
    }

    private boolean isIn172Range(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length < 2)
            return false;
        try {
            int second = Integer.parseInt(parts[1]);
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Once an ID is persisted, the same value is returned on later runs until clearCache runs.
     */
    public synchronized String getDeviceId() {
        if (cachedDeviceId != null && !cachedDeviceId.isEmpty()) {
            Logger.debug("Device ID from memory cache");
            return cachedDeviceId;
        }

        String savedId = storage.getString(KEY_DEVICE_ID, null);
        if (savedId != null && !savedId.isEmpty()) {
            cachedDeviceId = savedId;
            Logger.info("Device ID from config: " + savedId);
            return cachedDeviceId;
        }

        String androidId = null;
        // Throwable is caught so that even errors from the lookup fall back to a random UUID
        // instead of leaving the device without an ID.
        try {
            androidId = getAndroidId();
        } catch (Throwable e) {
            // Ignore
        }

        String deviceId;
        if (androidId != null && !androidId.isEmpty()) {
            deviceId = androidId;
        } else {
            deviceId = UUID.randomUUID().toString();
        }

        // Persisting before returning keeps a random UUID stable on later runs; without this step
        // each start would report a new ID.
        storage.putString(KEY_DEVICE_ID, deviceId);
        cachedDeviceId = deviceId;

        Logger.info("Device ID generated: " + deviceId + " (source: " +
                (androidId != null ? "ANDROID_ID" : "Random UUID") + ")");
        return deviceId;
    }

    public String getDeviceName() {
        String brand = Build.BRAND;
        String model = Build.MODEL;

        // Case-insensitive check that stops the brand from appearing twice: brand "abc" with model
        // "ABC 10" returns "ABC 10", while model "X1" returns "abc X1".
        if (model.toLowerCase().startsWith(brand.toLowerCase())) {
            return model;
        }

        return brand + " " + model;
    }

    public String getVersionName() {
        try {
            // Reads only the first line of the version file through cat; a missing, empty or
            // unreadable file leads to the default below.
            String version = execCommand("cat /data/local/tmp/valvivik/valvivik-scrcpy-version.txt");
            if (version != null && !version.trim().isEmpty()) {
                return version.trim();
            }
        } catch (Exception e) {
            // Ignore
        }
        return "1.0.0";
    }

    /**
     * The result is computed once and cached until clearCache. Only a positive from system
     * properties short-circuits; otherwise the Build heuristic decides, and its answer is cached
     * even when false.
     */
    public synchronized boolean isAndroidTv() {
        if (cachedIsAndroidTv != null) {
            return cachedIsAndroidTv;
        }

        Boolean result = detectAndroidTvViaSystemProperty();
        if (result != null && result) {
            cachedIsAndroidTv = true;
            Logger.info("Android TV 检测结果: true (系统属性)");
            return true;
        }

        result = detectAndroidTvViaBuildInfo();
        cachedIsAndroidTv = result;
        Logger.info("Android TV 检测结果: " + result + " (Build 信息)");
        return result;
    }

    /**
     * Static caches shared by all callers; they are read and written only by clearCache,
     * getDeviceId and isAndroidTv, all synchronized on the single instance.
     */
    private static String cachedDeviceId = null;
    private static Boolean cachedIsAndroidTv = null;
    private static DeviceInfoProvider instance = null;

    private ConfigStorage storage;

    private DeviceInfoProvider() {
        storage = ConfigStorage.getInstance();
    }


    /**
     * Get the first private network (LAN) IPv4 address of the device
     * @return Local private IPv4 address, or "0.0.0.0" if none is found
     */
    public String getLocalIpAddress() {
        try {
            // Interfaces are scanned in enumeration order, and the first private IPv4 address on
            // an up, non-loopback interface wins.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "0.0.0.0";
            }

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Skip loopback interfaces
                if (ni.isLoopback()) continue;
                // Skip interfaces that are down
                if (!ni.isUp()) continue;

                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Only IPv4
                    if (!(addr instanceof Inet4Address)) continue;

                    // Addresses outside the private ranges, such as 169.254.x.x, fail the test
                    // below and are skipped.
                    String ip = addr.getHostAddress();
                    if (ip == null || ip.isEmpty()) continue;

                    // Only private/LAN addresses (192.168.x.x, 10.x.x.x, 172.16-31.x.x)
                    if (isPrivateIp(ip)) {
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.error(e, new StringBuilder("获取 IP 地址失败: "));
        }
        return "0.0.0.0";
    }

    /**
     * 为指定对端选择可发布的局域网 IPv4：优先与对端同网段的接口地址，否则退回首个私有地址。
     */
    public LanAddressResult getLanAddressForPeer(String peerIp, String reason) {
        try {
            // getByName accepts a literal address or a hostname; a peer that is not IPv4 goes
            // straight to the fallback.
            InetAddress peer = InetAddress.getByName(peerIp);
            if (peer instanceof Inet4Address) {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface ni = interfaces.nextElement();
                    // Loopback interfaces are not skipped here, unlike in getLocalIpAddress, so a
                    // 127.x peer can match the loopback address.
                    if (!ni.isUp()) continue;
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        InetAddress addr = ia.getAddress();
                        if (!(addr instanceof Inet4Address)) continue;
                        if (sameSubnet(addr.getAddress(), peer.getAddress(), ia.getNetworkPrefixLength())) {
                            return new LanAddressResult(addr.getHostAddress(), "same_subnet", ni.getName(), peerIp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.error(e, new StringBuilder("选择局域网地址失败(" + reason + "): "));
        }
        return new LanAddressResult(getLocalIpAddress(), "first_private", "", peerIp);
    }

    /**
     * Prefixes outside 1..32 never match, so a zero prefix cannot make every address look like the
     * same subnet.
     */
    private static boolean sameSubnet(byte[] a, byte[] b, int prefixLength) {
        if (prefixLength <= 0 || prefixLength > 32) return false;
        // -1 >>> p keeps the low 32-p bits set, and inverting gives the network mask, e.g. p=24
        // gives 0xFFFFFF00. p=32 is handled separately because Java shifts an int by p mod 32, so
        // -1 >>> 32 stays -1 and the mask would be 0.
        int mask = prefixLength == 32 ? -1 : ~(-1 >>> prefixLength);
        // Each byte is masked with 0xFF before shifting, so a signed value such as (byte)0xC0 does
        // not sign-extend into the upper bits.
        int x = ((a[0] & 0xFF) << 24) | ((a[1] & 0xFF) << 16) | ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
        int y = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        return (x & mask) == (y & mask);
    }
}
