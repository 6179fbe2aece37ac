package com.zaldalia.p27.lib.util;

public class HexStr {

    /** Packs a string of hex digits two to a byte; an odd count gets a trailing 0. */
    public static byte[] str2Bcd(String str) {
        if (str.length() % 2 != 0) {
            str = str + "0";
        }
        return DCCharUtils.hexString2ByteArray(str);
    }
}
