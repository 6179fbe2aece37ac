package com.zaldalia.p27.lib.util;

/**
 * String helpers of the SDK.
 */
public class Global {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** The length of str as a decimal number of digits places, e.g. ("abc", 3) gives "003". */
    public static String strLenToBCDString(String str, int digits) {
        // digits is only a minimum width, so a longer count prints in full. A null str throws.
        return String.format("%0" + digits + "d", str.length());
    }

    /** Hex of ASCII text back to the text: "3132" gives "12". */
    public static String asciiStrToStr(String hex) {
        if (hex == null) {
            return null;
        }
        return new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(hex)));
    }

    /** value as hex of digits places: (300, 8) gives "0000012C". */
    public static String longToHexString(long value, int digits) {
        // A negative value prints as its 64-bit two's complement, 16 digits, whatever digits is.
        return String.format("%0" + digits + "X", value);
    }
}
