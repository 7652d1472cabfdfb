/*
 * Builds a MouseProfile from two shell sources, the pointer_speed system setting and the dumpsys
 * input text. readProfileOnce runs pointer_speed, then dumpsys input, then pointer_speed again. If
 * the two speeds differ, the dump may be inconsistent, and readProfile retries once.
 * parseDumpsysInput pulls the velocity control parameter blocks out with regex patterns. All
 * blocks must agree, and it fingerprints the values. A profile is only produced for the format
 * without per-display fields. Every failure becomes a MouseProfile.fallback with an error code,
 * not an exception, except the range checks in readProfileOnce.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import app.util.StartupStages;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 外接鼠标速度配置读取器。
 * <p>
 * 读取 Android 系统的鼠标指针速度设置与 dumpsys input 中的指针加速参数。
 */
public final class PointerSpeedProfileReader {
    public final ShellCommandRunner runner;
    public final PointerAccelerationPatterns patterns;
    public final StartupStages startupStages;

    public PointerSpeedProfileReader(ShellCommandRunner runner, StartupStages startupStages) {
        this.runner = runner;
        this.patterns = new PointerAccelerationPatterns();
        this.startupStages = startupStages;
    }

    /**
     * Each ShellCommandRunner result carries the profile in lock and a cancelled flag, which is
     * set only when pointer_speed changed during the read. After two such reads in a row, a
     * fallback with the same error code is returned.
     */
    public MouseProfile readProfile(int referenceDisplayId) throws InterruptedException {
        // 读取期间 pointer_speed 发生变化时重试一次
        ShellCommandRunner first = readProfileOnce(referenceDisplayId);
        if (!first.cancelled) return (MouseProfile) first.lock;
        ShellCommandRunner second = readProfileOnce(referenceDisplayId);
        if (!second.cancelled) return (MouseProfile) second.lock;
        return MouseProfile.fallback(referenceDisplayId, System.nanoTime(), "PROFILE_SETTINGS_CHANGED_DURING_READ");
    }

    /**
     * The two pointer_speed reads bracket the dump, which lets a settings change during the dump
     * be detected.
     */
    public ShellCommandRunner readProfileOnce(int referenceDisplayId) throws InterruptedException {
        Integer preSpeed = readPointerSpeed();
        ProcessResult dump = runner.runCommand(
                524288,
                new String[]{"dumpsys", "input"}
        );
        // Restores the thread's interrupt flag before throwing, so callers further up still see
        // the interruption.
        if (dump.interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedException("dumpsys input 被取消");
        }
        Integer postSpeed = readPointerSpeed();
        // The check only runs when both reads succeeded; if either returned null, a change can't
        // be detected and the read goes on.
        if (preSpeed != null && postSpeed != null && !preSpeed.equals(postSpeed)) {
            MouseProfile error = MouseProfile.fallback(referenceDisplayId, System.nanoTime(),
                    "PROFILE_SETTINGS_CHANGED_DURING_READ");
            return new ShellCommandRunner(error, true, postSpeed);
        }
        // Prefers the speed read after the dump, falling back to the earlier one. It can still be
        // null.
        Integer finalSpeed = postSpeed != null ? postSpeed : preSpeed;
        String error = dump.interrupted ? "PROFILE_COMMAND_INTERRUPTED"
                : dump.timedOut ? "PROFILE_COMMAND_TIMEOUT"
                : dump.truncated ? "PROFILE_OUTPUT_TRUNCATED"
                : (dump.failed || dump.exitCode != 0) ? "PROFILE_COMMAND_FAILED"
                : null;
        if (error != null) {
            MouseProfile errProfile = MouseProfile.fallback(referenceDisplayId, System.nanoTime(), error);
            return new ShellCommandRunner(errProfile, false, finalSpeed);
        }

        ProfileParseResult parsed = parseDumpsysInput(dump.output, referenceDisplayId);
        if (!parsed.error.isEmpty()) {
            MouseProfile errProfile = MouseProfile.fallback(referenceDisplayId, System.nanoTime(), parsed.error);
            return new ShellCommandRunner(errProfile, false, finalSpeed);
        }

        ScaleProfile values = parsed.values;
        MouseProfile profile;
        // kind 2 为 SCALE_ONLY，1 为 SIMPLE_LINEAR；来源 1 为 DUMPSYS_INPUT
        if (parsed.kind == 2) {
            // These throws aren't caught in this class, so a bad value would leave readProfile as
            // an exception rather than a fallback profile.
            if (!(MouseProfile.isFinite(values.scale) && values.scale > 0.0 && values.scale <= 32.0)) {
                throw new IllegalArgumentException("非法 SCALE_ONLY scale");
            }
            // For SCALE_ONLY the thresholds are 0 and the acceleration is 1. The source code is 1
            // (DUMPSYS_INPUT), and parsed.key is the version fingerprint.
            profile = new MouseProfile(2, values.scale, 0.0, 0.0, 1.0, 1, parsed.key, "");
        } else {
            if (!(MouseProfile.isFinite(values.scale) && values.scale > 0.0 && values.scale <= 32.0)
                    || !MouseProfile.isFinite(values.lowThreshold) || values.lowThreshold < 0.0
                    || !MouseProfile.isFinite(values.highThreshold) || values.highThreshold < values.lowThreshold
                    || values.highThreshold > 1000000.0 || values.lowThreshold > 1000000.0
                    || !MouseProfile.isFinite(values.acceleration) || values.acceleration < 1.0
                    || values.acceleration > 32.0) {
                throw new IllegalArgumentException("非法 SIMPLE_LINEAR profile");
            }
            profile = new MouseProfile(1, values.scale, values.lowThreshold, values.highThreshold,
                    values.acceleration, 1, parsed.key, "");
        }
        return new ShellCommandRunner(profile, false, finalSpeed);
    }

    /**
     * 解析 dumpsys input 输出，提取 Pointer Velocity Control Parameters。
     * <p>
     * 同时检查 Mouse Pointer Acceleration Disabled / Pointer Speed 标志。
     * 找不到完整的参数时不假设默认值，返回失败。
     */
    private ProfileParseResult parseDumpsysInput(String output, int displayId) {
        // Null or blank output counts as an unsupported format, not as missing fields.
        if (output == null || output.trim().isEmpty()) {
            return ProfileParseResult.failure("PROFILE_FORMAT_UNSUPPORTED");
        }
        // Any of these three phrases marks the dump as using the per-display format, and a
        // successful parse below needs this to be false.
        boolean modernDisplayAssociation = output.contains("Display with Mouse Pointer Acceleration Disabled") ||
                output.contains("Displays with Mouse Pointer Acceleration Disabled") ||
                output.contains("Mouse Pointer Speed:");
        // 检查是否加速禁用
        Set<Integer> disabledDisplays = new HashSet<>();
        // Only the first match is read. If any id fails to parse as an int, for example one too
        // large, the set is cleared completely instead of kept partial.
        Matcher matcher = patterns.accelerationDisabledDisplaysPattern.matcher(output);
        if (matcher.find()) {
            String ids = matcher.group(1);
            Matcher intMatcher = patterns.integerPattern.matcher(ids);
            while (intMatcher.find()) {
                try {
                    int parsed = Integer.parseInt(intMatcher.group());
                    disabledDisplays.add(parsed);
                } catch (NumberFormatException ignored) {
                    disabledDisplays = new HashSet<>();
                    break;
                }
            }
        }
        boolean globalAccelerationDisabled = false;
        matcher = patterns.accelerationEnabledPattern.matcher(output);
        if (matcher.find()) {
            // Acceleration counts as globally off only when the captured value is "false", in any
            // case; no match leaves it on.
            globalAccelerationDisabled = "false".equalsIgnoreCase(matcher.group(1));
        }

        // 提取 Pointer Velocity Control Parameters 区块中的 scale 等字段。
        List<ScaleProfile> candidates = new ArrayList<>();
        matcher = patterns.pointerVelocityParamsPattern.matcher(output);
        while (matcher.find()) {
            String block = matcher.group(1);
            Double scale = null, lowThreshold = null, highThreshold = null, acceleration = null;

            // 逐个解析字段，重复出现的字段视为冲突。
            Set<String> seenKeys = new HashSet<>();
            Matcher fm = patterns.velocityParameterPattern.matcher(block);
            ProfileFieldsResult fieldsResult;
            // Reads fields until the block runs out. All four must appear exactly once, and a
            // repeated key returns a conflict error at once. Keys other than the four are recorded
            // in seenKeys but otherwise ignored.
            while (true) {
                if (!fm.find()) {
                    if (scale == null || lowThreshold == null || highThreshold == null || acceleration == null) {
                        fieldsResult = new ProfileFieldsResult(null, "PROFILE_FIELDS_MISSING");
                    } else {
                        fieldsResult = new ProfileFieldsResult(new ScaleProfile(scale, lowThreshold, highThreshold, acceleration), "");
                    }
                    break;
                }
                String key = fm.group(1).toLowerCase(Locale.US);
                if (!seenKeys.add(key)) {
                    fieldsResult = new ProfileFieldsResult(null, "PROFILE_CONFLICTING_VALUES");
                    break;
                }
                String value = fm.group(2);
                double parsed = Double.NaN;
                // A value that fails to parse becomes NaN instead of an error, so the block fails
                // the finiteness check below with PROFILE_VALUES_INVALID.
                try { parsed = Double.parseDouble(value); } catch (RuntimeException ignored) {}
                if ("scale".equals(key)) scale = parsed;
                else if ("lowthreshold".equals(key)) lowThreshold = parsed;
                else if ("highthreshold".equals(key)) highThreshold = parsed;
                else if ("acceleration".equals(key)) acceleration = parsed;
            }
            if (!fieldsResult.error.isEmpty()) {
                return ProfileParseResult.failure(fieldsResult.error);
            }
            ScaleProfile profile = fieldsResult.profile;
            // Ranges: scale in (0, 32], 0 <= lowThreshold <= highThreshold <= 1000000,
            // acceleration in [1, 32]. One bad block fails the whole parse.
            if (!(MouseProfile.isFinite(profile.scale) && profile.scale > 0.0 && profile.scale <= 32.0
                    && MouseProfile.isFinite(profile.lowThreshold) && profile.lowThreshold >= 0.0
                    && profile.lowThreshold <= 1000000.0
                    && MouseProfile.isFinite(profile.highThreshold) && profile.highThreshold >= profile.lowThreshold
                    && profile.highThreshold <= 1000000.0
                    && MouseProfile.isFinite(profile.acceleration) && profile.acceleration >= 1.0
                    && profile.acceleration <= 32.0)) {
                return ProfileParseResult.failure("PROFILE_VALUES_INVALID");
            }
            candidates.add(profile);
        }
        // Reached when no parameter block matched at all.
        if (candidates.isEmpty()) {
            return ProfileParseResult.failure("PROFILE_FIELDS_MISSING");
        }

        ScaleProfile candidate = candidates.get(0);
        // Every block must equal the first bit for bit under Double.compare, so 1.0 and 1.0000001
        // already count as a conflict.
        for (int i = 1; i < candidates.size(); i++) {
            ScaleProfile other = candidates.get(i);
            if (Double.compare(candidate.scale, other.scale) != 0
                    || Double.compare(candidate.lowThreshold, other.lowThreshold) != 0
                    || Double.compare(candidate.highThreshold, other.highThreshold) != 0
                    || Double.compare(candidate.acceleration, other.acceleration) != 0) {
                return ProfileParseResult.failure("PROFILE_CONFLICTING_VALUES");
            }
        }

        // 版本指纹用于区分配置。
        String fpInput = candidate.scale + "/" +
                candidate.lowThreshold + "/" +
                candidate.highThreshold + "/" +
                candidate.acceleration +
                ";modern=" + modernDisplayAssociation +
                ";disabled=" + disabledDisplays;
        String versionKey;
        try {
            // Keeps the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters. If the
            // digest can't be created, the hex of String.hashCode is used, which is shorter.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(fpInput.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                hex.append(String.format(Locale.US, "%02x", digest[i]));
            }
            versionKey = hex.toString();
        } catch (Exception e) {
            versionKey = Integer.toHexString(fpInput.hashCode());
        }

        // Acceleration counts as off for this display if it is listed or if acceleration is off
        // globally.
        boolean displayAccelerationDisabled = disabledDisplays.contains(displayId) || globalAccelerationDisabled;
        // Only this format yields a profile: kind 2 keeps just the scale when acceleration is off,
        // and kind 1 keeps all four values otherwise.
        if (!modernDisplayAssociation) {
            // 无 display 关联字段的格式：加速禁用时只保留 scale。
            if (displayAccelerationDisabled) {
                ScaleProfile scaleOnly = new ScaleProfile(candidate.scale, 0.0, 0.0, 1.0);
                return new ProfileParseResult(2, scaleOnly, versionKey, "");
            }
            return new ProfileParseResult(1, candidate, versionKey, "");
        }

        // 含 display 关联字段的格式无法确认实际生效的参数，返回失败。
        if (displayAccelerationDisabled) {
            return ProfileParseResult.failure("PROFILE_EFFECTIVE_SCALE_UNPROVEN");
        }
        return ProfileParseResult.failure("PROFILE_FORMAT_UNSUPPORTED");
    }

    /**
     * Returns null when the command fails, times out, is truncated, exits non-zero or prints
     * something that isn't an int after trimming. An interruption is rethrown instead.
     */
    public Integer readPointerSpeed() throws InterruptedException {
        ProcessResult result = runner.runCommand(
                4096,
                new String[]{"settings", "get", "system", "pointer_speed"}
        );
        if (result.interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedException("pointer_speed 读取被取消");
        }
        if (result.failed || result.timedOut || result.truncated || result.interrupted ||
                result.exitCode != 0) {
            return null;
        }
        try {
            return Integer.parseInt(result.output.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
