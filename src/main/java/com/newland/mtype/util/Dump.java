package com.newland.mtype.util;

/**
 * Bytes as spaced hex for the logs.
 */
public final class Dump {

    private Dump() {
    }

    public static String getHexDump(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        String hex = ISOUtils.hexString(data);
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                // 32 hex characters are 16 bytes, so each line holds 16 bytes.
                sb.append(i % 32 == 0 ? '\n' : ' ');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
