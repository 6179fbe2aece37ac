package com.zaldalia.p27.lib.util;

public class HexStr {

    /** Packs a string of hex digits two to a byte: "0A1F" gives {0x0A, 0x1F}. */
    public static byte[] str2Bcd(String str) {
        // Only a delegate: rules on odd length or bad digits are those of hexString2ByteArray.
        return DCCharUtils.hexString2ByteArray(str);
    }
}
