/*
 * Fixed lookup tables from send-key notation to byte codes, plus control-character computation.
 * SEND_KEYS_MAP covers single characters and SEND_KEYS_MAP_EX covers brace names. Both are filled
 * once in the static block and wrapped unmodifiable, so put throws UnsupportedOperationException.
 */
package com.prirarix.pctool.crt.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CrtKeyUtils {
    public static final Map<Character, Byte> SEND_KEYS_MAP;
    /**
     * Keys are exact and case-sensitive, so "{enter}" is not found. Aliases share codes, for
     * example {BS}, {BKSP} and {BACKSPACE} all give 8.
     */
    public static final Map<String, Byte> SEND_KEYS_MAP_EX;

    static {
        Map<Character, Byte> sendKeysMap = new HashMap<>();
        sendKeysMap.put('+', (byte) 16);
        sendKeysMap.put('%', (byte) 18);
        sendKeysMap.put('~', (byte) 13);
        SEND_KEYS_MAP = Collections.unmodifiableMap(sendKeysMap);
        Map<String, Byte> sendKeysMapEx = new HashMap<>();
        sendKeysMapEx.put("{BACKSPACE}", (byte) 8);
        sendKeysMapEx.put("{BS}", (byte) 8);
        sendKeysMapEx.put("{BKSP}", (byte) 8);
        sendKeysMapEx.put("{BREAK}", (byte) 3);
        sendKeysMapEx.put("{CAPSLOCK}", (byte) 20);
        sendKeysMapEx.put("{DELETE}", (byte) 46);
        sendKeysMapEx.put("{DEL}", (byte) 46);
        sendKeysMapEx.put("{DOWN}", (byte) 40);
        sendKeysMapEx.put("{END}", (byte) 35);
        sendKeysMapEx.put("{ENTER}", (byte) 13);
        sendKeysMapEx.put("{ESC}", (byte) 27);
        sendKeysMapEx.put("{HELP}", (byte) 47);
        sendKeysMapEx.put("{HOME}", (byte) 36);
        sendKeysMapEx.put("{INSERT}", (byte) 45);
        sendKeysMapEx.put("{INS}", (byte) 45);
        sendKeysMapEx.put("{LEFT}", (byte) 37);
        // This and {SCROLLLOCK} are stored as negative bytes; masked with & 0xFF they read as 144
        // and 145.
        sendKeysMapEx.put("{NUMLOCK}", (byte) -112);
        sendKeysMapEx.put("{PGDN}", (byte) 34);
        sendKeysMapEx.put("{PGUP}", (byte) 33);
        sendKeysMapEx.put("{PRTSC}", (byte) 42);
        sendKeysMapEx.put("{RIGHT}", (byte) 39);
        sendKeysMapEx.put("{SCROLLLOCK}", (byte) -111);
        sendKeysMapEx.put("{TAB}", (byte) 9);
        sendKeysMapEx.put("{UP}", (byte) 38);

        sendKeysMapEx.put("{NUM_.}", (byte) 110);
        sendKeysMapEx.put("{NUM_/}", (byte) 111);
        sendKeysMapEx.put("{NUM_*}", (byte) 106);
        sendKeysMapEx.put("{NUM_-}", (byte) 109);
        sendKeysMapEx.put("{NUM_+}", (byte) 107);
        // Adds {F1} through {F16} with codes 112 through 127.
        for (int i = 0; i <= 15; i++) {
            sendKeysMapEx.put(String.format("{F%d}", i + 1), (byte) (112 + i));
        }
        // Adds {NUM_0} through {NUM_9} with codes 96 through 105.
        for (int i = 0; i <= 9; i++) {
            sendKeysMapEx.put(String.format("{NUM_%d}", i), (byte) (96 + i));
        }

        SEND_KEYS_MAP_EX = Collections.unmodifiableMap(sendKeysMapEx);
    }

    private CrtKeyUtils() {
    }

    /**
     * Letters of either case give 1 to 26, so 'C' and 'c' both give 3. Each listed symbol gives
     * its character code minus 64, so '[' (91) gives 27. Anything else throws
     * IllegalArgumentException.
     */
    public static char ctrl(char c) {
        if ('A' <= c && c <= 'Z') {
            return (char) (c - 'A' + 1);
        } else if ('a' <= c && c <= 'z') {
            return (char) (c - 'a' + 1);
        } else {
            switch (c) {
                case '@':
                    return 0;
                case '[':
                    return 27;
                case '\\':
                    return 28;
                case ']':
                    return 29;
                case '^':
                    return 30;
                case '_':
                    return 31;
                default:
                    throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_un_support_charset"));
            }
        }
    }

    /**
     * Uses the same mapping and exception as ctrl, returned as a one-character string.
     */
    public static String ctrlStr(char c) {
        return Character.toString(ctrl(c));
    }
}
