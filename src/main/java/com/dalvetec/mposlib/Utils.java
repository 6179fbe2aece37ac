package com.dalvetec.mposlib;

/** Hex text and bytes. */
public class Utils {

    public static byte[] hexDecode(String hex) {
        // An odd trailing character is dropped; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byte2HexStr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps a negative byte to two digits, e.g. -1 gives FF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** BCD digits, and the hex nibbles that chip data packs beside them, as text. */
    public static String Bcd2String(byte[] bcd) {
        return byte2HexStr(bcd);
    }
}
