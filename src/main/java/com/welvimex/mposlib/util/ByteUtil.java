package com.welvimex.mposlib.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ByteUtil {
    /**
     * Lookup table for turning bytes into their string representations.
     */
    public final static String HEX_TABLE[] = new String[256];

    // Preloading of data into cache.
    static {
        for (int i = 0; i < 256; i++) {
            // Each entry is the two-digit uppercase hex form of its index, e.g. 10 -> "0A", 255 ->
            // "FF".
            HEX_TABLE[i] = new StringBuilder(2).append(Character.toUpperCase(Character.forDigit((byte) i >> 4 & 0xF, 16))).append(Character.toUpperCase(Character.forDigit((byte) i & 0xF, 16))).toString();
        }
    }

    /**
     * 计算LRC值
     *
     * @param srcBytes 源数据
     * @param start    开始位置
     * @param end      结束位置
     * @return 校验码
     */
    public static byte calcLrc(byte[] srcBytes, int start, int end) {
        // XOR of bytes in [start, end); a null array or start >= end gives 0.
        byte ret = 0;
        if (srcBytes != null) for (int i = start; i < end; ++i) ret ^= srcBytes[i];
        return ret;
    }

    /**
     * 2字节的hex字节数组转int值
     *
     * @param a 高字节
     * @param b 低字节
     * @return int 值
     */
    public static int hexPairToInt(byte a, byte b) {
        // Reads the hex text of the two bytes as a decimal number, so it only works for BCD bytes,
        // e.g. 0x12,0x34 -> 1234; a hex digit A-F throws NumberFormatException.
        return Integer.valueOf(bytesToHexString(new byte[]{a, b}));
    }

    /**
     * 数字拼接处理右补
     *
     * @param str 原始字符串
     * @param L   补足目标的长度
     * @param pad 补位字符
     */
    public static String padRight(String str, int L, char pad) {
        int str_len = str.length();
        String add_str = new String("");
        // A string already at or past L is returned unchanged, never truncated.
        if (str_len < L) {
            for (int i = 0; i < L - str_len; i++) {
                add_str += pad;
            }
        }
        return str + add_str;
    }

    /**
     * 字节数据转成ascii字符串
     *
     * @param bytes 字节数据
     * @return ascii字符串
     */
    public static String bytesToAscii(byte[] bytes) {
        String text = "";
        try {
            // US-ASCII is always supported by the platform, so the catch does not run in practice;
            // text stays "" only then.
            text = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 校验LRC使用
     *
     * @param bytes 源数据
     * @param lrc   校验码
     * @return 是否通过校验
     */
    public static boolean checkLrc(byte[] bytes, byte lrc) {
        // Skips the first byte and the last byte, matching the range calcLrc uses when building a
        // frame.
        return calcLrc(bytes, 1, bytes.length - 1) == lrc;
    }

    /**
     * int值转2字节的BCD字节数组
     *
     * @param n 要转换的int值
     * @return BCD字节数组
     */
    public static byte[] intToBcd2(int n) {
        byte[] ret = new byte[2];
        // Four decimal digits become two BCD bytes, e.g. 123 -> "0123" -> 0x01,0x23; values above
        // 9999 give more digits and only the first two bytes are kept.
        byte[] tmp = hexStringToBytes(String.format(Locale.US, "%04d", n));
        ret[0] = tmp[0];
        ret[1] = tmp[1];
        return ret;
    }

    /**
     * HEX字符串转字节数组
     *
     * @param hexStr HEX字符串
     * @return 字节数组
     */
    public static byte[] hexStringToBytes(String hexStr) {
        int len = hexStr.length();
        if (len % 2 != 0) {
            // An odd length is padded with a leading "0", so "ABC" is read as "0ABC".
            hexStr = "0" + hexStr;
            len = hexStr.length();
        }
        byte[] ret = new byte[len >= 2 ? len / 2 : len];
        byte[] tmp = hexStr.getBytes();
        for (int i = 0; i < hexStr.length() / 2; i++) {
            int j = i * 2;
            int high;
            // Digits, lowercase letters and anything else are mapped separately; any character
            // that is not a hex digit yields a wrong nibble instead of an error.
            if (tmp[j] >= 0x30 && tmp[j] <= 0x39) high = tmp[j] - 0x30;
            else if (tmp[j] >= 0x61 && tmp[j] <= 0x7A) high = tmp[j] - 0x61 + 10;
            else high = tmp[j] - 0x41 + 10;
            j += 1;
            int low;
            if (tmp[j] >= 0x30 && tmp[j] <= 0x39) low = tmp[j] - 0x30;
            else if (tmp[j] >= 0x61 && tmp[j] <= 0x7A) low = tmp[j] - 0x61 + 10;
            else low = tmp[j] - 0x41 + 10;
            // For example "3F" gives high 3, low 15, byte 0x3F.
            ret[i] = (byte) ((high << 4) + low);
        }
        return ret;
    }

    /**
     * 数字拼接处理左补
     *
     * @param str 原始字符串
     * @param L   补足目标的长度
     * @param pad 补位字符
     */
    public static String padLeft(String str, int L, char pad) {
        int str_len = str.length();
        String add_str = new String("");
        if (str_len < L) {
            for (int i = 0; i < L - str_len; i++) {
                add_str += pad;
            }
        }
        return add_str + str;
    }

    /**
     * 字节数据转HEX字符串
     *
     * @param bytes 字节数据
     * @return HEX字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder ret = new StringBuilder();
        // Produces lowercase hex, unlike bytesToUpperHex.
        for (int i = 0; i < bytes.length; i++) ret.append(String.format("%02x", bytes[i]));
        return ret.toString();
    }

    /**
     * 字节数据转成Latin字符串
     *
     * @param bytes 字节数据
     * @return Latin字符串
     */
    public static String bytesToLatin1(byte[] bytes) {
        String text = "";
        try {
            // ISO-8859-1 maps each byte to one char, so the string length equals the array length.
            text = new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 字节数组转大写16进制字符串
     *
     * @param byteIn 源字节数组
     * @return 16进制字符串
     */
    public static final String bytesToUpperHex(byte[] byteIn) {
        StringBuffer stringbuffer = new StringBuffer(byteIn.length);
        for (int i = 0; i < byteIn.length; i++) {
            String s = Integer.toHexString(0xff & byteIn[i]);
            // Pads single-digit values, so 0x0A becomes "0A".
            if (s.length() < 2) stringbuffer.append(0);
            stringbuffer.append(s.toUpperCase());
        }
        return stringbuffer.toString();
    }
}
