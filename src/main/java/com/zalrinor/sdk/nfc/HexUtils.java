/*
 * Converts between hex text and bytes: toBytes parses each two-digit pair with hexToInt, and toHex
 * writes each byte as two upper-case digits through intToHex.
 */
package com.zalrinor.sdk.nfc;

public class HexUtils {
    public static long hexToInt(String hex) {
        return Long.parseLong(hex, 16);
    }

    /**
     * Upper-case hex of value, zero-padded to digits characters.
     */
    public static String intToHex(int value, int digits) {
        String hex = Integer.toHexString(value).toUpperCase();
        while (hex.length() < digits) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static byte[] toBytes(String hex) {
        // An odd last digit is dropped: "ABC" gives one byte, 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) hexToInt(hex.substring(2 * i, 2 * i + 2));
        }
        return data;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking makes a negative byte such as -1 print as FF rather than FFFFFFFF.
            sb.append(intToHex(b & 0xff, 2));
        }
        return sb.toString();
    }
}
