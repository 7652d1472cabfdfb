/*
 * Tracks which buttons are held, keyed by descriptor code, and sends each press and release as an
 * HidReport through DeleteRequestHandler.injectKeyEvent. Each report carries a modifier mask built
 * by OR-ing the held buttons' flags and then widening them with normalizeModifiers. press records
 * a button only after its report is delivered. release removes a button when delivery succeeds or
 * when the caller forces it. releaseAll drains the map in PriorityComparator order. nextTimestamp
 * keeps report timestamps from going backward through the shared lastTimestamp field.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class ButtonStateTracker {
    public final HashMap<Integer, QueuedItem> pressedButtons = new HashMap<>();
    public long lastTimestamp;

    public static HidReport buildReport(ButtonDescriptor body, long sequence, long timestamp, int button, int abortReason, int code, boolean responseRequested) {
        // Bit 8 is always set and bit 32 is added when a response is requested, so the value is 40
        // for true and 8 for false.
        int deviceFlags = (responseRequested ? 32 : 0) | 8;
        // The third argument receives 0 from press and 1 from release.
        return new HidReport(sequence, timestamp, button, body.targetCode, abortReason, code, body.code, deviceFlags, body.source);
    }

    /**
     * Button kinds 3 to 10 each map to one single-bit flag, in pairs that normalizeModifiers later
     * merges.
     */
    public static int buttonToHidFlag(int button) {
        // 0 表示没有按钮类型
        if (button == 0) {
            // Kind 0 is rejected by throwing rather than being mapped to no flag.
            throw new NullPointerException();
        }
        switch (button) {
            case 3:
                return 64;
            case 4:
                return 128;
            case 5:
                return 8192;
            case 6:
                return 16384;
            case 7:
                return 16;
            case 8:
                return 32;
            case 9:
                return 131072;
            case 10:
                return 262144;
            // Unknown kinds add no bit, so they never affect the mask.
            default:
                return 0;
        }
    }

    /**
     * If either flag of a pair is set, a shared bit is added. For example 64 becomes 65, and 16|32
     * (48) becomes 50. The added bits are never tested, so a second pass returns the same value.
     */
    public static int normalizeModifiers(int modifiers) {
        boolean isPrimaryModifiers = (modifiers & 64) != 0 || (modifiers & 128) != 0;
        if (isPrimaryModifiers) {
            modifiers |= 1;
        }
        if ((modifiers & 16) != 0 || (modifiers & 32) != 0) {
            modifiers |= 2;
        }
        if ((modifiers & 8192) != 0 || (modifiers & 16384) != 0) {
            modifiers |= 4096;
        }
        if ((modifiers & 131072) != 0 || (modifiers & 262144) != 0) {
            modifiers |= 65536;
        }
        return modifiers;
    }

    /**
     * Only buttons already in the map count, so a button that is just being pressed must be OR-ed
     * in by the caller.
     */
    public final int currentModifierMask() {
        int mask = 0;
        for (QueuedItem item : pressedButtons.values()) {
            mask |= buttonToHidFlag(item.body.button);
        }
        return normalizeModifiers(mask);
    }

    public ButtonStateTracker() {
    }

    public final int press(PointerEvent body) {
        long timestamp = nextTimestamp();
        ButtonDescriptor descriptor = body.source;
        int button = descriptor.button;
        // With kind 3 held (65) and kind 4 pressed (128), the mask is 193.
        int modifiers = currentModifierMask() | buttonToHidFlag(button);
        int code = normalizeModifiers(modifiers);
        // The sequence and the timestamp are the same value, and QueuedItem stores it so the
        // release report reuses it as its sequence.
        HidReport report = buildReport(body.source, timestamp, timestamp, 0, 0, code, false);
        // On failure nothing is recorded and 3 is returned; success returns 1.
        if (!DeleteRequestHandler.injectKeyEvent(report)) {
            return 3;
        }
        // A second press with the same code replaces the earlier entry.
        pressedButtons.put(descriptor.code, new QueuedItem(descriptor, timestamp));
        return 1;
    }

    /**
     * remove becomes the response-requested flag, and isActive forces removal even when delivery
     * fails.
     */
    public final int release(QueuedItem body, boolean remove, boolean isActive) {
        int code;
        ButtonDescriptor descriptor = body.body;
        // In this mode the mask leaves out every held item of the same kind, including this one.
        // Otherwise the releasing button still counts, because it stays in the map until after
        // injection.
        if (ProfileHelpers.isInvalidMode(body.body.button)) {
            int reserved = descriptor.button;
            int mask = 0;
            for (QueuedItem item : pressedButtons.values()) {
                if (item.body.button == reserved) {
                    continue;
                }
                mask |= buttonToHidFlag(item.body.button);
            }
            code = normalizeModifiers(mask);
        } else {
            code = currentModifierMask();
        }
        HidReport report = buildReport(descriptor, body.sequence, nextTimestamp(), 1, 0, code, remove);
        boolean delivered = DeleteRequestHandler.injectKeyEvent(report);
        if (delivered || isActive) {
            pressedButtons.remove(descriptor.code);
        }
        return delivered ? 1 : 3;
    }

    /**
     * The result never drops below the previous one, even if uptimeMillis returns a smaller value.
     */
    public final long nextTimestamp() {
        long now = SystemClock.uptimeMillis();
        long safeTimestamp = now < lastTimestamp ? lastTimestamp : now;
        lastTimestamp = safeTimestamp;
        return safeTimestamp;
    }

    public final synchronized boolean releaseAll() {
        boolean success = true;
        // A snapshot is taken because release removes entries from the map during the loop.
        ArrayList<QueuedItem> bodies = new ArrayList<>(pressedButtons.values());
        Collections.sort(bodies, new PriorityComparator(this, 0));
        for (QueuedItem item : bodies) {
            // Any entry whose code is no longer held is skipped.
            if (!pressedButtons.containsKey(item.body.code)) {
                continue;
            }
            // Every report requests a response and every entry is removed. success turns false if
            // any delivery returns 3.
            success &= release(item, true, true) != 3;
        }
        // The map is left empty whatever the deliveries returned.
        pressedButtons.clear();
        return success;
    }
}
