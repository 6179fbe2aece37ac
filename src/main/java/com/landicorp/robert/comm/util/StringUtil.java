package com.landicorp.robert.comm.util;

import java.util.ArrayList;
import java.util.List;

/** Hex text and byte conversions. */
public class StringUtil {

    /** Upper-case hex, two digits a byte, e.g. {0x0A, 0x1B} gives "0A1B"; null gives "". */
    public static String byte2HexStr(byte[] data) {
        return byte2HexStr(data, false);
    }

    /** As byte2HexStr(data), with a space between bytes when spaced is true. */
    public static String byte2HexStr(byte[] data, boolean spaced) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            // The & 0xFF keeps negative bytes to two digits: (byte) 0xFF gives "FF", not
            // "FFFFFFFF".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex text, either case, to bytes, e.g. "0a1B" gives {0x0A, 0x1B}; an odd last digit is dropped. */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low 8 bits, so "FF" gives -1; a non-hex pair makes parseInt
            // throw.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * data must not be null, since its length is read first; each byte is boxed into the list.
     */
    public static List<Byte> byteArray2ByteList(byte[] data) {
        List<Byte> list = new ArrayList<Byte>(data.length);
        for (byte b : data) {
            list.add(b);
        }
        return list;
    }

    /**
     * Null gives null; a null element makes unboxing throw.
     */
    public static byte[] ByteList2byteArray(List<Byte> list) {
        if (list == null) {
            return null;
        }
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        return data;
    }
}
