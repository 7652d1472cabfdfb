/*
 * Injects one key press named in the request's event field. The name is looked up in a static
 * table of Android key codes, and a hit is passed to KeyEventHelper. Missing, empty or unknown
 * names and failed injections only produce warnings; this handler never replies to ctx. getKeyCode
 * exposes the same table to other code.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.KeyEventHelper;
import com.valvivik.scrcpy.util.Logger;

import java.util.HashMap;
import java.util.Map;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

/**
 * 按键事件处理器：将 event 名映射为 Android 键码并通过 KeyEventHelper 注入。
 */
public class KeyEventHandler implements MessageHandler {

    private static final String TAG = "KeyEventHandler";

    /** event 字符串 -> Android KeyEvent 键码 */
    private static final Map<String, Integer> KEY_CODE_MAP = new HashMap<>();

    static {
        KEY_CODE_MAP.put("KEYCODE_BACK", 4);
        KEY_CODE_MAP.put("KEYCODE_HOME", 3);
        KEY_CODE_MAP.put("KEYCODE_MENU", 82);
        KEY_CODE_MAP.put("KEYCODE_APP_SWITCH", 187);
        KEY_CODE_MAP.put("KEYCODE_VOLUME_UP", 24);
        KEY_CODE_MAP.put("KEYCODE_VOLUME_DOWN", 25);
        KEY_CODE_MAP.put("KEYCODE_POWER", 26);
        KEY_CODE_MAP.put("KEYCODE_WAKEUP", 224);
        KEY_CODE_MAP.put("KEYCODE_BRIGHTNESS_UP", 221);
        KEY_CODE_MAP.put("KEYCODE_BRIGHTNESS_DOWN", 220);
        KEY_CODE_MAP.put("KEYCODE_DPAD_UP", 19);
        KEY_CODE_MAP.put("KEYCODE_DPAD_DOWN", 20);
        KEY_CODE_MAP.put("KEYCODE_DPAD_LEFT", 21);
        KEY_CODE_MAP.put("KEYCODE_DPAD_RIGHT", 22);
        KEY_CODE_MAP.put("KEYCODE_DPAD_CENTER", 23);
        // A-Z: KEYCODE_A(29) ~ KEYCODE_Z(54)
        for (char c = 'A'; c <= 'Z'; c++) {
            KEY_CODE_MAP.put(String.valueOf(c), 29 + (c - 'A'));
            // Adding 32 to an ASCII uppercase letter gives its lowercase form, so 'C' and 'c' both
            // map to 29+2=31.
            KEY_CODE_MAP.put(String.valueOf((char)(c + 32)), 29 + (c - 'A')); // 小写映射
        }
        // 0-9: KEYCODE_0(7) ~ KEYCODE_9(16)
        for (char d = '0'; d <= '9'; d++) {
            // For example, '5' maps to 7+5=12.
            KEY_CODE_MAP.put(String.valueOf(d), 7 + (d - '0'));
        }
        KEY_CODE_MAP.put("SPACE", 62);
        // The word SPACE and a literal space resolve to the same code.
        KEY_CODE_MAP.put(" ", 62);
    }

    @Override
    public void handle(MessageContext ctx) {
        String event = ctx.request.optString("event", null);
        if (event == null || event.isEmpty()) {
            Logger.warn(TAG + " keyEvent 缺少 event 参数");
            return;
        }

        Integer keyCode = KEY_CODE_MAP.get(event);
        if (keyCode == null) {
            Logger.warn(TAG + " 不支持的按键: " + event);
            return;
        }

        Logger.info(TAG + " 收到 keyEvent: event=" + event + " keyCode=" + keyCode);
        // A false return is only logged. The warning tells the user to check the device's USB
        // debugging security setting.
        boolean ok = KeyEventHelper.injectKeyCode(keyCode);
        if (!ok) {
            Logger.warn(TAG + " 注入失败: event=" + event + "，请确认 TV 已开启「USB 调试（安全设置）」");
        }
    }

    /**
     * 返回 event 对应的键码，不支持或为空时返回 null。
     */
    public static Integer getKeyCode(String event) {
        // Same lookup as handle: returns null for null, empty or unsupported names.
        return event != null && !event.isEmpty() ? KEY_CODE_MAP.get(event) : null;
    }
}
