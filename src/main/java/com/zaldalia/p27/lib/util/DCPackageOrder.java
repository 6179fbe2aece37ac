package com.zaldalia.p27.lib.util;

/**
 * Request frames: head1 head2 lenH lenL, then the payload (slash, command, SSC, data), ETX and an
 * LRC, the XOR of the two length bytes, the payload and ETX.
 */
public class DCPackageOrder {

    public static byte[] getLRCSendOrder(char head1, char head2, char slash, char cmdHigh, char cmdLow,
                                         char ssc, byte[] data, char etx) {
        int dataLen = data == null ? 0 : data.length;
        int len = 4 + dataLen;
        byte[] frame = new byte[len + 6];
        frame[0] = (byte) head1;
        frame[1] = (byte) head2;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) slash;
        frame[5] = (byte) cmdHigh;
        frame[6] = (byte) cmdLow;
        frame[7] = (byte) ssc;
        if (dataLen > 0) {
            System.arraycopy(data, 0, frame, 8, dataLen);
        }
        frame[len + 4] = (byte) etx;
        byte lrc = 0;
        for (int i = 2; i < len + 5; i++) {
            lrc ^= frame[i];
        }
        frame[len + 5] = lrc;
        return frame;
    }

    /** A one-byte tag, a one-byte length and the value, all as hex: (1, "ABCD") gives "0102ABCD". */
    public static String packagingTLV(int tag, String value) {
        return String.format("%02X%02X", tag, value.length() / 2) + value;
    }
}
