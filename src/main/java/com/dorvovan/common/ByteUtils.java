/*
 * Converts between integers, bytes and two-digit hex text.
 */
package com.dorvovan.common;

public class ByteUtils {
    /**
     * The value's last four decimal digits as two BCD bytes, e.g. 37 gives 00 37.
     */
    public static byte[] int2BCDByteArray(int value) {
        byte[] bcd = new byte[2];
        // Only the units to thousands digits are kept, so 1234 gives 12 34, and 12345 gives 23 45.
        bcd[0] = (byte) ((value / 1000 % 10) << 4 | value / 100 % 10);
        bcd[1] = (byte) ((value / 10 % 10) << 4 | value % 10);
        return bcd;
    }

    /**
     * Big-endian, high byte first.
     */
    public static byte[] short2ByteArrayHigh(short value) {
        // The casts keep the low eight bits of each part, so 0x1234 gives 12 34.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static String byteArray2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask stops sign extension, so 0xFF gives FF and not a longer run of digits.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexString2ByteArray(String hex) {
        // An odd-length string's last character is ignored, and a non-hex pair throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
