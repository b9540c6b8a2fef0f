// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.utils;

/**
 * Byte to hex text conversion.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /**
     * Two lowercase hex digits per byte, in order, with no separator: {0xE3, 0xFF} gives "e3ff".
     * Null gives "".
     */
    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
