/*
 * Turns a map of hex tag strings to hex value strings into one TLV byte array. buildTlv walks the
 * map twice, first to size the array and then to write each tag, its length bytes and its value,
 * so the map must not change between the passes.
 */
package com.welvimex.mposlib.util;

import java.util.Map;

public class TlvUtil {
    /**
     * Looks the character up in upper-case digits only, so input must be upper-cased first, as
     * hexToBytes does; any character outside the table gives -1.
     */
    private static byte hexCharToNibble(char value) {
        String digitStr = "0123456789ABCDEF";
        return (byte) digitStr.indexOf(value, 0);
    }

    public static byte[] hexToBytes(String source) {
        String trimmed = source.toUpperCase();
        // An odd trailing character is dropped; for example, "0a1" gives the single byte 0x0A.
        int n = trimmed.length() / 2;
        byte[] target = new byte[n];
        char[] chs = trimmed.toCharArray();

        for (int i = 0; i < n; i++) {
            target[i] = (byte) ((hexCharToNibble(chs[i * 2]) << 4) | hexCharToNibble(chs[i * 2 + 1]));
        }

        return target;
    }

    public static byte[] buildTlv(Map<String, String> dataMap) {
        int packageByteCount = 0;
        byte[] packageByte;
        if (dataMap == null) throw new RuntimeException("map数据不能为null");
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            if (entry.getValue() == null) continue;
            int valueLength = entry.getValue().length() / 2;
            if (valueLength <= 0) continue;
            if (valueLength > 0xFFFF) throw new RuntimeException("value长度不能超过65535*2");
            // A length up to 127 takes one byte, up to 255 takes 0x81 plus one byte, and up to
            // 65535 takes 0x82 plus two bytes, counted here as 2, 4 or 6 hex characters.
            if (valueLength <= 0x7F) packageByteCount += 2;
            if (valueLength > 0x7F && valueLength <= 0xFF) packageByteCount += 4;
            if (valueLength > 0xFF && valueLength <= 0xFFFF) packageByteCount += 6;
            packageByteCount += entry.getValue().length() + entry.getKey().length();
        }
        // The sizes assume keys and values of even length; for example, {"9F02": "000000001000"}
        // counts 4 + 12 + 2 = 18 characters, which is 9 bytes: 9F 02 06 00 00 00 00 10 00.
        packageByte = new byte[packageByteCount / 2];
        int tempByteCount = 0;
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            // Skips the same entries as the first pass, those that are null or shorter than two
            // characters, so the written bytes fill the array exactly.
            if (entry.getValue() == null) continue;
            byte[] tempByte = TlvUtil.hexToBytes(entry.getValue());
            int valueLength = tempByte.length;
            if (valueLength <= 0) continue;
            if (valueLength > 0xFFFF) throw new RuntimeException("value长度不能超过65535*2");
            byte[] tag = TlvUtil.hexToBytes(entry.getKey());
            System.arraycopy(tag, 0, packageByte, tempByteCount, tag.length);
            tempByteCount += tag.length;
            if (valueLength <= 0x7F && valueLength > 0) {
                packageByte[tempByteCount++] = (byte) valueLength;
            }
            if (valueLength > 0x7F && valueLength <= 0xFF) {
                packageByte[tempByteCount++] = (byte) 0x81;
                packageByte[tempByteCount++] = (byte) valueLength;
            }
            if (valueLength > 0xFF && valueLength <= 0xFFFF) {
                packageByte[tempByteCount++] = (byte) 0x82;
                packageByte[tempByteCount++] = (byte) ((valueLength >> 8) & 0xFF);
                packageByte[tempByteCount++] = (byte) (valueLength & 0xFF);
            }
            System.arraycopy(tempByte, 0, packageByte, tempByteCount, valueLength);
            tempByteCount += valueLength;
        }
        return packageByte;
    }
}
