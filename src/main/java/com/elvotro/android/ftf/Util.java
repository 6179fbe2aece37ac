/*
 * Converts between byte arrays and upper-case hexadecimal text, two characters per byte.
 */
package com.elvotro.android.ftf;

public class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] hexStringToByteArray(String hex) {
        // Length is halved with the remainder dropped, so "ABC" gives one byte, 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Upper-case hex of len bytes from offset.
     */
    public static String BinToHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // The mask is needed because >> keeps the sign: for byte -1, -1 >> 4 is -1, and & 0x0f
            // turns it into 15, 'F'.
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
