package app.net;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;

import capture.ScaledSize;
import gamepad.GamepadState;
import app.home.CurrentHome;
import app.home.HomeCandidate;
import app.service.HttpRequest;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.gateway.GatewayThreadFactory;
import com.valvivik.scrcpy.screen.ScreenControlException;
import com.valvivik.scrcpy.util.Command;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public abstract class ScrcpyUtils {
    public static GatewayThreadFactory currentSession;
    public static final byte[] controlProgram = new byte[]{5, 1, 9, 5, -95, 1, 5, 9, 25, 1, 41, 16, 21, 0, 37, 1, 117, 1, -107, 16, -127, 2, 5, 1, 9, 57, 21, 0, 37, 7, 53, 0, 70, 59, 1, 101, 20, 117, 4, -107, 1, -127, 66, 101, 0, 117, 4, -107, 1, -127, 3, 9, 48, 9, 49, 9, 51, 9, 52, 22, 0, -128, 38, -1, 127, 117, 16, -107, 4, -127, 2, 9, 50, 9, 53, 21, 0, 38, -1, 0, 117, 8, -107, 2, -127, 2, -64};
    public static boolean initialized = false;

    /**
     * Little-endian, saturating: 40000 becomes 32767 (bytes FF 7F), and -40000 becomes -32768
     * (bytes 00 80).
     */
    public static void putClampedShort(byte[] out, int offset, int value) {
        if (value < -32768) {
            value = -32768;
        } else if (value > 32767) {
            value = 32767;
        }

        out[offset] = (byte) (value & 255);
        out[offset + 1] = (byte) (value >> 8 & 255);
    }

    public static byte[] buildHidReport(byte[] report) {
        if (report.length > 4096) {
            throw new IllegalArgumentException("HID report 过长: " + report.length);
        } else {
            // 4102 = 4-byte header int + 2-byte length + 4096 max report. The array is always 4102
            // bytes, zero-padded after the report, in native byte order. A report of exactly 4096
            // bytes is accepted.
            ByteBuffer bb = ByteBuffer.allocate(4102).order(ByteOrder.nativeOrder());
            bb.putInt(12);
            bb.putShort((short) report.length);
            bb.put(report);
            return bb.array();
        }
    }

    public static LocalSocket connectControlSocket(String sessionName) {
        try {
            String socketName = GatewayUtils.concat("scrcpy_", sessionName);
            long deadline = System.currentTimeMillis() + 8000L;
            Throwable lastError = null;

            int attempt = 0;
            while (System.currentTimeMillis() < deadline) {
                ++attempt;
                LocalSocket socket = new LocalSocket();

                try {
                    // Abstract namespace: the name is not a filesystem path, so nothing has to be
                    // created or cleaned up on disk.
                    socket.connect(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT));
                    Logger.info("[ScreenGateway/LocalSocket] 已连接 control localabstract:" + socketName + " attempt=" + attempt);
                    return socket;
                } catch (Throwable connectError) {
                    try {
                        socket.close();
                    } catch (Throwable closeError) {
                    }

                    // Back off linearly, 100 ms, 200 ms and so on, capped at 500 ms. The last
                    // sleep can run past the 8 s deadline.
                    Thread.sleep(Math.min((long) attempt * 100L, 500L));
                    lastError = connectError;
                }
            }

            throw new ScreenControlException(GatewayUtils.newBuilder("连接 control localabstract:", socketName, " 超时: ").append(lastError == null ? "" : lastError.getMessage()).toString(), lastError);
        } catch (Throwable t) {
            // Interrupts during the sleep and connect failures leave as-is, without being wrapped.
            throw sneakyThrow(t);
        }
    }

    public static boolean isUnderDirectory(String dirCanonical, String candidateCanonical) {
        if (dirCanonical != null && candidateCanonical != null && !dirCanonical.isEmpty()) {
            // Appending the separator stops "/data/a" from matching "/data/ab". Both paths must
            // already be canonical; the directory itself counts as inside.
            return candidateCanonical.equals(dirCanonical) || candidateCanonical.startsWith(dirCanonical + File.separator);
        } else {
            return false;
        }
    }

    public static String buildFileCacheKey(File file, String fileId) {
        try {
            // The key changes whenever the path, size, modification time or fileId changes. The
            // result is "file-v2-" followed by 64 hex chars; any failure, such as getCanonicalPath
            // throwing, returns "".
            String source = file.getCanonicalPath() + ":" + file.length() + ":" + file.lastModified() + ":" + fileId;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("file-v2-");

            for (byte item : digest) {
                sb.append(String.format("%02x", item & 255));
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String guessMimeType(String fileName) {
        if (fileName == null) {
            return "application/octet-stream";
        } else {
            // Locale.US keeps lowercasing independent of the device locale. Only the last suffix
            // counts, so ".tar.gz" is gzip.
            String lower = fileName.toLowerCase(Locale.US);
            if (lower.endsWith(".apk")) {
                return "application/vnd.android.package-archive";
            } else if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                if (lower.endsWith(".png")) {
                    return "image/png";
                } else if (lower.endsWith(".gif")) {
                    return "image/gif";
                } else if (lower.endsWith(".webp")) {
                    return "image/webp";
                } else if (lower.endsWith(".bmp")) {
                    return "image/bmp";
                } else if (lower.endsWith(".mp4")) {
                    return "video/mp4";
                } else if (lower.endsWith(".mkv")) {
                    return "video/x-matroska";
                } else if (lower.endsWith(".avi")) {
                    return "video/x-msvideo";
                } else if (lower.endsWith(".mov")) {
                    return "video/quicktime";
                } else if (lower.endsWith(".mp3")) {
                    return "audio/mpeg";
                } else if (lower.endsWith(".wav")) {
                    return "audio/wav";
                } else if (lower.endsWith(".flac")) {
                    return "audio/flac";
                } else if (lower.endsWith(".aac")) {
                    return "audio/aac";
                } else if (lower.endsWith(".m4a")) {
                    return "audio/mp4";
                } else if (lower.endsWith(".pdf")) {
                    return "application/pdf";
                } else if (lower.endsWith(".zip")) {
                    return "application/zip";
                } else if (lower.endsWith(".rar")) {
                    return "application/vnd.rar";
                } else if (lower.endsWith(".7z")) {
                    return "application/x-7z-compressed";
                } else if (lower.endsWith(".tar")) {
                    return "application/x-tar";
                } else if (lower.endsWith(".gz")) {
                    return "application/gzip";
                } else if (lower.endsWith(".txt")) {
                    return "text/plain";
                } else if (lower.endsWith(".md")) {
                    return "text/markdown";
                } else if (lower.endsWith(".csv")) {
                    return "text/csv";
                } else if (lower.endsWith(".rtf")) {
                    return "application/rtf";
                } else if (lower.endsWith(".json")) {
                    return "application/json";
                } else if (lower.endsWith(".xml")) {
                    return "application/xml";
                } else if (!lower.endsWith(".html") && !lower.endsWith(".htm")) {
                    if (lower.endsWith(".doc")) {
                        return "application/msword";
                    } else if (lower.endsWith(".docx")) {
                        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    } else if (lower.endsWith(".xls")) {
                        return "application/vnd.ms-excel";
                    } else if (lower.endsWith(".xlsx")) {
                        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    } else if (lower.endsWith(".ppt")) {
                        return "application/vnd.ms-powerpoint";
                    } else {
                        // Unknown extensions and names with no extension fall back to
                        // application/octet-stream.
                        return lower.endsWith(".pptx") ? "application/vnd.openxmlformats-officedocument.presentationml.presentation" : "application/octet-stream";
                    }
                } else {
                    return "text/html";
                }
            } else {
                return "image/jpeg";
            }
        }
    }

    public static GamepadState parseGamepadState(byte[] payload) {
        // The frame is exactly 15 bytes: version 1, frame type 32, slot 0 or 1, five little-endian
        // unsigned shorts at 3..12, then two single bytes. Null is reported as length 0.
        if (payload != null && payload.length == 15) {
            if ((payload[0] & 255) != 1) {
                throw new IllegalArgumentException("不支持的手柄协议版本: " + (payload[0] & 255));
            } else if (payload[1] != 32) {
                throw new IllegalArgumentException("手柄帧类型错误: " + (payload[1] & 255));
            } else {
                int slot = payload[2] & 255;
                if (slot >= 0 && slot <= 1) {
                    return new GamepadState(slot, readUnsignedShortLe(payload, 3), readUnsignedShortLe(payload, 5), readUnsignedShortLe(payload, 7), readUnsignedShortLe(payload, 9), readUnsignedShortLe(payload, 11), payload[13] & 255, payload[14] & 255);
                } else {
                    throw new IllegalArgumentException("手柄 slot 超出范围: " + slot);
                }
            }
        } else {
            throw new IllegalArgumentException("手柄状态帧长度错误: " + (payload != null ? payload.length : 0));
        }
    }

    /**
     * For example, bytes 0x34, 0x12 give 0x1234. The result is always in 0..65535.
     */
    public static int readUnsignedShortLe(byte[] data, int offset) {
        int lo = data[offset] & 255;
        int hi = data[offset + 1] & 255;
        return hi << 8 | lo;
    }

    public static int setBitIf(int mask, int bit, boolean enabled) {
        return enabled ? mask | 1 << bit : mask;
    }

    /**
     * Output is always 13 bytes: a 2-byte little-endian button mask, the hat, four signed
     * little-endian axes at 3, 5, 7 and 9, and the two triggers.
     */
    public static byte[] encodeGamepadReport(GamepadState state) {
        byte[] report = new byte[13];
        int buttons = state.buttons;
        int mask = 0;
        // Input button bits are remapped to report bits; bits 16..128 of buttons are the d-pad and
        // go to the hat byte instead. Report bits 2, 5 and 15 are never set.
        mask = setBitIf(mask, 0, (buttons & 1) != 0);
        mask = setBitIf(mask, 1, (buttons & 2) != 0);
        mask = setBitIf(mask, 3, (buttons & 4) != 0);
        mask = setBitIf(mask, 4, (buttons & 8) != 0);
        mask = setBitIf(mask, 6, (buttons & 1024) != 0);
        mask = setBitIf(mask, 7, (buttons & 2048) != 0);
        // Triggers also set a digital bit once they reach half travel (128 of 255), alongside the
        // analog bytes at 11 and 12.
        mask = setBitIf(mask, 8, state.leftTrigger >= 128);
        mask = setBitIf(mask, 9, state.rightTrigger >= 128);
        mask = setBitIf(mask, 10, (buttons & 4096) != 0);
        mask = setBitIf(mask, 11, (buttons & 8192) != 0);
        mask = setBitIf(mask, 12, (buttons & 16384) != 0);
        mask = setBitIf(mask, 13, (buttons & 256) != 0);
        mask = setBitIf(mask, 14, (buttons & 512) != 0);
        report[0] = (byte) (mask & 255);
        report[1] = (byte) (mask >> 8 & 255);
        boolean up = (buttons & 16) != 0;
        boolean down = (buttons & 32) != 0;
        boolean left = (buttons & 64) != 0;
        boolean right = (buttons & 128) != 0;
        // Hat switch: 0 = up, increasing clockwise, 8 = centered
        int hat;
        // Opposite directions pressed together cancel to centered before any diagonal is checked,
        // so up+down+right also gives 8.
        if (up && down || left && right) {
            hat = 8;
        } else if (up && right) {
            hat = 1;
        } else if (down && right) {
            hat = 3;
        } else if (down && left) {
            hat = 5;
        } else if (up && left) {
            hat = 7;
        } else if (up) {
            hat = 0;
        } else if (right) {
            hat = 2;
        } else if (down) {
            hat = 4;
        } else if (left) {
            hat = 6;
        } else {
            hat = 8;
        }

        report[2] = (byte) hat;
        // Sticks arrive unsigned in 0..65535 and leave signed. Subtracting 32768 maps 0 to -32768,
        // 32768 to 0 and 65535 to 32767, so the clamp in putClampedShort never triggers here.
        putClampedShort(report, 3, (state.leftX < 0 ? 0 : (state.leftX > 65535 ? 65535 : state.leftX)) - 32768);
        putClampedShort(report, 5, (state.leftY < 0 ? 0 : (state.leftY > 65535 ? 65535 : state.leftY)) - 32768);
        putClampedShort(report, 7, (state.rightX < 0 ? 0 : (state.rightX > 65535 ? 65535 : state.rightX)) - 32768);
        putClampedShort(report, 9, (state.rightY < 0 ? 0 : (state.rightY > 65535 ? 65535 : state.rightY)) - 32768);
        report[11] = (byte) (state.leftTrigger < 0 ? 0 : (state.leftTrigger > 255 ? 255 : state.leftTrigger));
        report[12] = (byte) (state.rightTrigger < 0 ? 0 : (state.rightTrigger > 255 ? 255 : state.rightTrigger));
        return report;
    }

    public static final void logSlf4j(String message) {
        System.err.println("SLF4J: " + message);
    }

    /** Scales a source size to fit within 1920 px, aligned to 8, keeping the short side at least 320 when possible. */
    public static ScaledSize computeScaledSize(int width, int height) {
        int srcWidth = Math.max(1, width);
        int srcHeight = Math.max(1, height);
        int maxSize = Math.max(8, 1920);
        int align = Math.max(1, 8);
        int minSize = Math.max(align, 320);
        // Worked example: 2400x1080 gives a scale of 1920/2400 = 0.8, so 1920x864, and 864 is
        // already a multiple of 8. A source no larger than 1920 keeps scale 1.0 and is only
        // rounded down to multiples of 8.
        float scale = Math.min(1.0F, (float) maxSize / Math.max(srcWidth, srcHeight));
        float widthF = srcWidth;
        // Floor, then round down to a multiple of align, never below align. A zero or negative
        // input was already raised to 1 and comes out as 8.
        int scaledWidth = Math.max(align, Math.max(align, (int) Math.floor(widthF * scale)) / align * align);
        float heightF = srcHeight;
        int scaledHeight = Math.max(align, Math.max(align, (int) Math.floor(heightF * scale)) / align * align);
        // Raise a short side that fell below 320, but only if the source short side is at least
        // 320. For example, 4000x500 first gives 1920x240; minScale = 320/500 = 0.64 then gives
        // 2560x320, so the long side may end up above 1920.
        if (Math.min(scaledWidth, scaledHeight) < minSize && Math.min(srcWidth, srcHeight) >= minSize) {
            float minScale = Math.min(1.0F, Math.max(scale, (float) minSize / Math.min(srcWidth, srcHeight)));
            scaledWidth = Math.max(align, Math.max(align, (int) Math.floor(widthF * minScale)) / align * align);
            scaledHeight = Math.max(align, Math.max(align, (int) Math.floor(heightF * minScale)) / align * align);
        }

        int finalWidth = Math.max(align, scaledWidth);
        int finalHeight = Math.max(align, scaledHeight);
        return new ScaledSize(finalWidth, finalHeight, srcWidth, srcHeight);
    }

    /** Writes an ASCII string into a fixed-size, zero-padded field. */
    public static void putPaddedAscii(ByteBuffer buffer, String value, int length) {
        byte[] bytes;
        if (value == null) {
            bytes = new byte[0];
        } else {
            bytes = value.getBytes(StandardCharsets.US_ASCII);
        }

        // At most length-1 bytes of text are copied, so the field always ends in at least one
        // zero, and exactly length bytes are written in total. For example, "abc" with length 8
        // gives 3 bytes then 5 zeros. length must be at least 1; 0 makes written negative and put
        // throws. Characters outside ASCII become '?'.
        int written = Math.min(bytes.length, length - 1);
        buffer.put(bytes, 0, written);
        for (; written < length; ++written) {
            buffer.put((byte) 0);
        }
    }

    // HomeLauncherQuery BEGIN
    public static boolean isValidPackageName(String name) {
        if (name != null && !name.isEmpty()) {
            for (int i = 0; i < name.length(); ++i) {
                char ch = name.charAt(i);
                if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '_' && ch != '$') {
                    return false;
                }
            }

            // Allows Unicode letters, digits, '.', '_' and '$'. Rejects empty segments (leading,
            // trailing or doubled dots); no dot is required.
            return name.indexOf("..") >= 0 ? false : !name.startsWith(".") && !name.endsWith(".");
        } else {
            return false;
        }
    }

    public static String resolveComponentName(String packageName, String componentShort) {
        if (packageName != null && !packageName.trim().isEmpty()) {
            if (componentShort != null && !componentShort.trim().isEmpty()) {
                String pkg = packageName.trim();
                String component = componentShort.trim();
                // ".Main" and "Main" both become "pkg.Main"; a name that already contains a dot is
                // kept. The result is "" for blank input or when either name fails
                // isValidPackageName.
                if (component.startsWith(".")) {
                    component = GatewayUtils.concatStrings(pkg, component);
                } else if (!component.contains(".")) {
                    component = pkg + "." + component;
                }

                return isValidPackageName(pkg) && isValidPackageName(component) ? component : "";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Tries three sources in order: PackageManager, then the shell resolve-activity command, then
     * an unresolved result. Any failure in one source falls through to the next.
     */
    public static CurrentHome resolveDefaultHome() {
        CurrentHome fromPm = null;

        try {
            if (FakeContext.isAvailable()) {
                PackageManager pm = FakeContext.get().getPackageManager();
                if (pm != null) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (ri != null && ri.activityInfo != null) {
                        HomeCandidate info = buildLauncherInfo(pm, ri);
                        if (info != null) {
                            fromPm = new CurrentHome(info.packageName, info.activityName, info.label, info.systemApp, "resolve-activity", true);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            GatewayUtils.logWarn(e, new StringBuilder("HomeLauncherQuery PackageManager resolve HOME 失败: "));
            fromPm = null;
        }

        if (fromPm != null && fromPm.resolved) {
            warnIfSuspiciousHome(fromPm.packageName);
            return fromPm;
        } else {
            CurrentHome fromResolveActivity = null;

            try {
                String output = Command.execReadCombinedOutput(new String[]{"sh", "-c", "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME 2>/dev/null"});
                if (output != null) {
                    String[] lines = output.split("\n");
                    String compLine = null;

                    for (String line : lines) {
                        compLine = parseComponentLine(line);
                        if (compLine != null) {
                            break;
                        }
                    }

                    if (compLine != null) {
                        int slash = compLine.indexOf(47);
                        if (slash > 0) {
                            String pkg = compLine.substring(0, slash);
                            String shortComp = compLine.substring(slash + 1);
                            String component = resolveComponentName(pkg, shortComp);
                            if (!component.isEmpty()) {
                                HomeCandidate info = buildLauncherEntry(pkg, component);
                                fromResolveActivity = new CurrentHome(info.packageName, info.activityName, info.label, info.systemApp, "resolve-activity", true);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                GatewayUtils.logWarn(e, new StringBuilder("HomeLauncherQuery shell resolve HOME 失败: "));
            }

            if (fromResolveActivity != null && fromResolveActivity.resolved) {
                warnIfSuspiciousHome(fromResolveActivity.packageName);
                return fromResolveActivity;
            } else {
                try {
                    // Only logged; its output never affects the result.
                    String shortcut = Command.execReadCombinedOutput(new String[]{"sh", "-c", "cmd shortcut get-default-launcher 2>/dev/null"});
                    if (shortcut != null && !shortcut.trim().isEmpty()) {
                        Logger.info("HomeLauncherQuery shortcut get-default-launcher（仅日志）: " + shortcut.trim().replace('\n', ' '));
                    }
                } catch (Throwable e) {
                    // diagnostic only
                }

                // The unresolved result has empty names, system=false and resolved=false.
                return new CurrentHome("", "", "", false, "unresolved", false);
            }
        }
    }

    public static HomeCandidate findLauncherByPackage(String packageName, String componentShort) {
        String fullComp = resolveComponentName(packageName, componentShort);
        if (fullComp.isEmpty()) {
            return null;
        } else {
            for (HomeCandidate candidate : listHomeLaunchers()) {
                if (candidate.matches(packageName.trim(), fullComp)) {
                    return candidate;
                }
            }

            return null;
        }
    }

    public static HomeCandidate buildLauncherInfo(PackageManager pm, ResolveInfo ri) {
        if (ri != null && ri.activityInfo != null) {
            ActivityInfo ai = ri.activityInfo;
            String packageName = ai.packageName;
            String classNameOrShort = ai.name;
            if (packageName != null && classNameOrShort != null) {
                String component = resolveComponentName(packageName, classNameOrShort);
                if (component.isEmpty()) {
                    return null;
                } else {
                    boolean system = false;
                    boolean enabled = true;
                    String label = packageName;

                    try {
                        ApplicationInfo appInfo = ai.applicationInfo;
                        if (appInfo == null) {
                            appInfo = pm.getApplicationInfo(packageName, 0);
                        }

                        if (appInfo != null) {
                            // ApplicationInfo FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP.
                            system = (appInfo.flags & 1) != 0 || (appInfo.flags & 128) != 0;
                        }

                        enabled = ai.enabled && (appInfo == null || appInfo.enabled);
                        CharSequence cs = ri.loadLabel(pm);
                        // Label fallback: activity label, then application label, then the package
                        // name. A failure part way keeps what was set before it.
                        if (cs == null || cs.length() == 0) {
                            cs = pm.getApplicationLabel(appInfo);
                        }

                        if (cs != null && cs.length() > 0) {
                            label = cs.toString();
                        }
                    } catch (Throwable e) {
                        Logger.debug(GatewayUtils.newBuilder("HomeLauncherQuery 补齐组件信息失败 ", packageName, ": ").append(e.getMessage()).toString());
                    }

                    return new HomeCandidate(system, enabled, packageName, component, label);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static HomeCandidate buildLauncherEntry(String packageName, String component) {
        try {
            if (FakeContext.isAvailable()) {
                PackageManager pm = FakeContext.get().getPackageManager();
                if (pm != null) {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    CharSequence cs = pm.getApplicationLabel(appInfo);
                    String label = cs == null ? packageName : cs.toString();
                    boolean enabled = appInfo.enabled;

                    try {
                        int setting = pm.getComponentEnabledSetting(new ComponentName(packageName, component));
                        // 2 is COMPONENT_ENABLED_STATE_DISABLED; a component-level disable
                        // overrides an enabled app.
                        enabled = setting != 2 && appInfo.enabled;
                    } catch (Throwable e) {
                    }

                    return new HomeCandidate((appInfo.flags & 1) != 0 || (appInfo.flags & 128) != 0, enabled, packageName, component, label);
                }
            }
        } catch (Throwable e) {
            Logger.debug("HomeLauncherQuery enrichFromPm 失败: " + e.getMessage());
        }

        // Never returns null. Without a context or on failure it gives a non-system, enabled entry
        // labelled with the package name.
        return new HomeCandidate(false, true, packageName, component, packageName);
    }

    public static String parseComponentLine(String line) {
        if (line == null) {
            return null;
        } else {
            line = line.trim();
            if (line.isEmpty()) {
                return null;
            } else if (!line.contains("/")) {
                return null;
            } else if (line.toLowerCase(Locale.US).startsWith("priority")) {
                return null;
            } else {
                int slash = line.indexOf(47);
                int start = slash;

                // Grow left from the first '/' over package characters, and right over class
                // characters, which also allow '$'. Null unless both sides are non-empty. For
                // example, "  pkg.a/.Main extra" gives "pkg.a/.Main".
                while (start > 0) {
                    char ch = line.charAt(start - 1);
                    if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '_') {
                        break;
                    }

                    --start;
                }

                int end;
                for (end = slash + 1; end < line.length(); ++end) {
                    char ch = line.charAt(end);
                    if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '_' && ch != '$') {
                        break;
                    }
                }

                return start < slash && end > slash + 1 ? line.substring(start, end) : null;
            }
        }
    }

    public static ArrayList<HomeCandidate> listHomeLaunchers() {
        LinkedHashMap<String, HomeCandidate> merged = new LinkedHashMap<>();
        ArrayList<HomeCandidate> fromPackageManager = new ArrayList<>();

        try {
            if (FakeContext.isAvailable()) {
                PackageManager pm = FakeContext.get().getPackageManager();
                if (pm != null) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    // PackageManager MATCH_DEFAULT_ONLY, plus MATCH_ALL from API 23 and
                    // MATCH_DISABLED_COMPONENTS from API 24, so disabled launchers are listed too.
                    int flags = 65536;
                    if (Build.VERSION.SDK_INT >= 23) {
                        flags |= 131072;
                    }

                    if (Build.VERSION.SDK_INT >= 24) {
                        flags |= 0x00000200;
                    }

                    List<ResolveInfo> list = pm.queryIntentActivities(intent, flags);
                    if (list != null) {
                        for (ResolveInfo ri : list) {
                            HomeCandidate info = buildLauncherInfo(pm, ri);
                            if (info != null) {
                                fromPackageManager.add(info);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            GatewayUtils.logWarn(e, new StringBuilder("HomeLauncherQuery PackageManager 列举 HOME 失败: "));
        }

        // Entries with the same key() collapse: the later one wins but keeps the first one's
        // position.
        for (HomeCandidate info : fromPackageManager) {
            merged.put(info.key(), info);
        }

        // The shell query runs only when PackageManager produced nothing, so the two sources are
        // never mixed.
        if (merged.isEmpty()) {
            ArrayList<HomeCandidate> fromShell = new ArrayList<>();

            try {
                String output = Command.execReadCombinedOutput(new String[]{"sh", "-c", "pm query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME 2>/dev/null"});
                if (output != null && !output.trim().isEmpty()) {
                    String[] lines = output.split("\n");

                    for (String line : lines) {
                        String compLine = parseComponentLine(line);
                        if (compLine != null) {
                            int slash = compLine.indexOf(47);
                            if (slash > 0 && slash < compLine.length() - 1) {
                                String pkg = compLine.substring(0, slash);
                                String shortComp = compLine.substring(slash + 1);
                                String component = resolveComponentName(pkg, shortComp);
                                if (!component.isEmpty()) {
                                    fromShell.add(buildLauncherEntry(pkg, component));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                GatewayUtils.logWarn(e, new StringBuilder("HomeLauncherQuery shell 列举 HOME 失败: "));
            }

            for (HomeCandidate info : fromShell) {
                merged.put(info.key(), info);
            }
        }

        return new ArrayList<>(merged.values());
    }

    public static ArrayList<String> listHomePackages() {
        ArrayList<String> packages = new ArrayList<>();

        for (HomeCandidate info : listHomeLaunchers()) {
            // Keeps first-seen order, with one entry per package.
            if (!packages.contains(info.packageName)) {
                packages.add(info.packageName);
            }
        }

        return packages;
    }

    public static void warnIfSuspiciousHome(String packageName) {
        if (packageName != null) {
            String pkg = packageName.toLowerCase(Locale.US);
            // Matching is a case-insensitive substring check and only logs; the result is not
            // changed.
            if (pkg.contains("setupwraith") || pkg.contains("tungsten.setup")) {
                Logger.warn("HomeLauncherQuery 检测到可能的 Home 劫持包（首期仅日志）: " + packageName);
            }

        }
    }
    // HomeLauncherQuery END

    public static String readHttpLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean sawCr = false;

        int value;
        while ((value = in.read()) != -1) {
            if (value == 13) {
                sawCr = true;
            } else {
                if (value == 10) {
                    return buf.toString(StandardCharsets.US_ASCII.name());
                }

                // A CR directly before LF is dropped; a CR followed by anything else is kept. A CR
                // at end of stream with no LF after it is lost.
                if (sawCr) {
                    buf.write(13);
                    sawCr = false;
                }

                buf.write(value);
                // Checked after writing, so 8192 bytes are accepted and the 8193rd throws.
                if (buf.size() > 8192) {
                    throw new IOException("HTTP 行过长（>8192 bytes）");
                }
            }
        }

        // Null only when the stream ends with nothing buffered. A bare empty line returns "",
        // which the header loop treats as end of headers.
        return buf.size() == 0 ? null : buf.toString(StandardCharsets.US_ASCII.name());
    }

    public static HttpRequest parseHttpRequest(InputStream in) throws IOException {
        String requestLine = readHttpLine(in);
        // A stream that ends before any request line gives null rather than an error.
        if (requestLine == null) {
            return null;
        } else {
            // Split on single spaces; only the method and target are used, and the HTTP version is
            // ignored.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                throw new IOException("无效请求行: " + requestLine);
            } else {
                String method = parts[0].trim();
                String target = parts[1].trim();
                String path = target;
                String query = null;
                int queryStart = target.indexOf(63);
                if (queryStart >= 0) {
                    path = target.substring(0, queryStart);
                    // "/a?" gives path "/a" and a null query, the same as no '?' at all.
                    query = queryStart + 1 < target.length() ? target.substring(queryStart + 1) : null;
                }

                HashMap<String, String> headers = new HashMap<>();

                while (true) {
                    String line = readHttpLine(in);
                    if (line == null) {
                        throw new EOFException("读取 header 过程中连接断开");
                    }

                    if (line.isEmpty()) {
                        return new HttpRequest(method, target, path, query, headers);
                    }

                    int colon = line.indexOf(58);
                    // Lines with no colon or a leading colon are skipped. Names are lowercased,
                    // and a repeated name keeps its last value.
                    if (colon > 0) {
                        String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                        String value = line.substring(colon + 1).trim();
                        headers.put(name, value);
                    }
                }
            }
        }
    }

    public static void writeJsonResponse(OutputStream out, int statusCode, String statusText, String json) throws IOException {
        if (json == null) {
            json = "{}";
        }

        // Content-Length counts UTF-8 bytes, not chars. statusText goes out as ASCII, so other
        // characters become '?'.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.1 " + statusCode + " " + statusText + "\r\n" + "Content-Type: application/json; charset=utf-8\r\n" + "Content-Length: " + body.length + "\r\n" + "Connection: close\r\n" + "\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void writeFileResponse(OutputStream out, File file, String mime, String rangeHeader, String fileName) throws IOException {
        long fileLen = file.length();
        long start = 0L;
        long end = fileLen - 1L;
        boolean partial = false;
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            partial = true;
            // "bytes=100-" serves from 100 to the end; "bytes=100-199" serves 100 bytes. Any range
            // header marks the reply 206. A non-numeric part throws NumberFormatException before
            // anything is written.
            String[] parts = rangeHeader.substring(6).split("-");
            if (parts.length > 0 && !parts[0].isEmpty()) {
                start = Long.parseLong(parts[0]);
            }

            if (parts.length > 1 && !parts[1].isEmpty()) {
                end = Long.parseLong(parts[1]);
            }

            if (start < 0L) {
                start = 0L;
            }

            if (end >= fileLen) {
                end = fileLen - 1L;
            }

            // Reached when the start lies at or past the end of the file after clamping.
            if (start > end) {
                String rangeHeaderErr = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + fileLen + "\r\n" + "Content-Length: 0\r\n" + "Connection: close\r\n" + "\r\n";
                out.write(rangeHeaderErr.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
        }

        long contentLength = end - start + 1L;
        String downloadName = fileName != null ? fileName : file.getName();
        // Keep the name from breaking out of the quoted header value
        downloadName = downloadName.replace('"', '_').replace('\r', '_').replace('\n', '_');
        StringBuilder header = new StringBuilder();
        if (partial) {
            header.append("HTTP/1.1 206 Partial Content\r\n");
            header.append("Content-Range: bytes ").append(start).append("-").append(end).append("/").append(fileLen).append("\r\n");
        } else {
            header.append("HTTP/1.1 200 OK\r\n");
        }

        header.append("Content-Type: ").append(mime).append("\r\n");
        header.append("Content-Length: ").append(contentLength).append("\r\n");
        header.append("Content-Disposition: attachment; filename=\"").append(downloadName).append("\"\r\n");
        header.append("Accept-Ranges: bytes\r\n");
        header.append("Connection: close\r\n");
        header.append("\r\n");
        out.write(header.toString().getBytes(StandardCharsets.US_ASCII));

        try (FileInputStream fis = new FileInputStream(file)) {
            if (start > 0L) {
                fis.skip(start);
            }

            byte[] buf = new byte[1048576];

            long remaining;
            int len;
            // If the file shrinks while being sent, the loop stops early, and the Content-Length
            // already sent is not corrected.
            for (remaining = contentLength; remaining > 0L; remaining -= (long) len) {
                len = fis.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (len == -1) {
                    break;
                }

                out.write(buf, 0, len);
            }
        }

        out.flush();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
