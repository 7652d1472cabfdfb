/*
 * Builds, once at class initialization, a fixed lookup table from integer input codes to
 * ButtonDescriptor objects, which the Javadoc describes as Linux-to-Android key translation. The
 * static block fills a local HashMap through addMapping, partly from explicit calls and partly
 * from loops over code ranges or parallel arrays. It then publishes the map as a read-only view.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.KeyEventSourceResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static table from Linux input key codes to Android key codes.
 */
public abstract class KeyMappingTable {
    /**
     * Keyed by boxed input code; get returns null for any code without an entry, and put on this
     * view throws UnsupportedOperationException.
     */
    public static final Map keyMap;

    static {
        HashMap hashMap = new HashMap();
        addMapping(hashMap, 1, 4, 1);
        // Digit inputs 2 to 10 map to 8 to 16, and input 11 wraps to 7, so the last element breaks
        // the ascending run.
        int[] digitKeyCodes = {8, 9, 10, 11, 12, 13, 14, 15, 16, 7};
        for (int i = 0; i < 10; i++) {
            addMapping(hashMap, i + 2, digitKeyCodes[i], 1);
        }
        addMapping(hashMap, 12, 69, 1);
        addMapping(hashMap, 13, 70, 1);
        addMapping(hashMap, 14, 67, 1);
        addMapping(hashMap, 15, 61, 1);
        // Entry i maps to key code i + 29, so 30 maps to 29, 48 to 30, and the last one, 44, to
        // 54.
        int[] letterInputCodes = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44};
        for (int i = 0; i < 26; i++) {
            addMapping(hashMap, letterInputCodes[i], i + 29, 1);
        }
        addMapping(hashMap, 26, 71, 1);
        addMapping(hashMap, 27, 72, 1);
        addMapping(hashMap, 28, 66, 1);
        // The last argument is stored unchanged in the descriptor; most entries pass 1, and only a
        // few pass values from 2 to 10.
        addMapping(hashMap, 29, 113, 5);
        addMapping(hashMap, 39, 74, 1);
        addMapping(hashMap, 40, 75, 1);
        addMapping(hashMap, 41, 68, 1);
        addMapping(hashMap, 42, 59, 3);
        addMapping(hashMap, 43, 73, 1);
        addMapping(hashMap, 51, 55, 1);
        addMapping(hashMap, 52, 56, 1);
        addMapping(hashMap, 53, 76, 1);
        addMapping(hashMap, 54, 60, 4);
        addMapping(hashMap, 55, 155, 1);
        addMapping(hashMap, 56, 57, 7);
        addMapping(hashMap, 57, 62, 1);
        addMapping(hashMap, 58, 115, 2);
        // Inputs 59 to 68 map to key codes 131 to 140.
        for (int i = 0; i < 10; i++) {
            addMapping(hashMap, i + 59, i + 131, 1);
        }
        addMapping(hashMap, 69, 143, 2);
        addMapping(hashMap, 70, 116, 2);
        // Both arrays hold 10 values and are paired by index, for example 71 to 151 and 82 to 144;
        // reordering one array alone re-pairs every code.
        int[] keypadInputCodes = {71, 72, 73, 75, 76, 77, 79, 80, 81, 82};
        int[] keypadKeyCodes = {151, 152, 153, 148, 149, 150, 145, 146, 147, 144};
        for (int i = 0; i < 10; i++) {
            addMapping(hashMap, keypadInputCodes[i], keypadKeyCodes[i], 1);
        }
        addMapping(hashMap, 74, 156, 1);
        addMapping(hashMap, 78, 157, 1);
        addMapping(hashMap, 83, 158, 1);
        addMapping(hashMap, 87, 141, 1);
        addMapping(hashMap, 88, 142, 1);
        addMapping(hashMap, 96, 160, 1);
        addMapping(hashMap, 97, 114, 6);
        addMapping(hashMap, 98, 154, 1);
        addMapping(hashMap, 100, 58, 8);
        addMapping(hashMap, 102, 122, 1);
        addMapping(hashMap, 103, 19, 1);
        addMapping(hashMap, 104, 92, 1);
        addMapping(hashMap, 105, 21, 1);
        addMapping(hashMap, 106, 22, 1);
        addMapping(hashMap, 107, 123, 1);
        addMapping(hashMap, 108, 20, 1);
        addMapping(hashMap, 109, 93, 1);
        addMapping(hashMap, 110, 124, 1);
        addMapping(hashMap, 111, 112, 1);
        addMapping(hashMap, 113, 164, 1);
        addMapping(hashMap, 114, 25, 1);
        addMapping(hashMap, 115, 24, 1);
        addMapping(hashMap, 116, 26, 1);
        addMapping(hashMap, 117, 161, 1);
        addMapping(hashMap, 119, 127, 1);
        addMapping(hashMap, 121, 159, 1);
        addMapping(hashMap, 125, 117, 9);
        addMapping(hashMap, 126, 118, 10);
        addMapping(hashMap, 139, 82, 1);
        // Input 158 maps to key code 4, the same as input 1, so one key code can come from several
        // inputs.
        addMapping(hashMap, 158, 4, 1);
        addMapping(hashMap, 161, 129, 1);
        addMapping(hashMap, 163, 87, 1);
        addMapping(hashMap, 164, 85, 1);
        addMapping(hashMap, 165, 88, 1);
        addMapping(hashMap, 166, 86, 1);
        addMapping(hashMap, 167, 130, 1);
        addMapping(hashMap, 168, 89, 1);
        addMapping(hashMap, 172, 3, 1);
        addMapping(hashMap, 207, 126, 1);
        addMapping(hashMap, 208, 90, 1);
        addMapping(hashMap, 352, 23, 1);
        addMapping(hashMap, 353, 23, 1);
        addMapping(hashMap, 398, 183, 1);
        addMapping(hashMap, 399, 184, 1);
        addMapping(hashMap, 400, 185, 1);
        addMapping(hashMap, 401, 186, 1);
        // The wrapped HashMap is never exposed, so the table cannot change after initialization.
        keyMap = Collections.unmodifiableMap(hashMap);
    }

    /**
     * The resolver is called with the output key code, not the input code. Because put replaces
     * any earlier entry for the same input code, a later call for a repeated code wins.
     */
    public static void addMapping(HashMap hashMap, int inputCode, int keyCode, int keyType) {
        hashMap.put(Integer.valueOf(inputCode), new ButtonDescriptor(inputCode, keyCode, KeyEventSourceResolver.resolve(keyCode), keyType));
    }
}
