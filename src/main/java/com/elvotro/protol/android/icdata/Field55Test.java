/*
 * Splits a hex string of tag-length-value data into TlvData entries. parseFiled55Data turns the
 * text into bytes, then moves one shared cursor through them: getTag reads one or two tag bytes,
 * getLen reads the length bytes, and getValue copies that many value bytes. Each helper reads from
 * the cursor's current position, so they must be called in that order. BYTES is a fixed 236-byte
 * array. The static block sets its first 36 bytes and leaves the rest zero.
 */
package com.elvotro.protol.android.icdata;

import com.elvotro.android.ftf.Util;

import java.util.ArrayList;
import java.util.List;

public class Field55Test {
    private static final String LINE_SP = System.getProperty("line.separator");

    public static final byte[] BYTES = new byte[236];

    static {
        BYTES[0] = (byte)0x9f;
        BYTES[1] = (byte)0x10;
        BYTES[2] = (byte)0x08;
        BYTES[3] = (byte)0x00;
        BYTES[4] = (byte)0x00;
        BYTES[5] = (byte)0x00;
        BYTES[6] = (byte)0x00;
        BYTES[7] = (byte)0x00;
        BYTES[8] = (byte)0x00;
        BYTES[9] = (byte)0x00;
        BYTES[10] = (byte)0x00;

        BYTES[11] = (byte)0x9a;
        BYTES[12] = (byte)0x03;
        BYTES[13] = (byte)0x11;
        BYTES[14] = (byte)0x12;
        BYTES[15] = (byte)0x08;
        BYTES[16] = (byte)0x9c;
        BYTES[17] = (byte)0x01;
        BYTES[18] = (byte)0x00;
        BYTES[19] = (byte)0x9f;
        BYTES[20] = (byte)0x02;
        BYTES[21] = (byte)0x06;
        BYTES[22] = (byte)0x00;
        BYTES[23] = (byte)0x00;
        BYTES[24] = (byte)0x00;
        BYTES[25] = (byte)0x10;
        BYTES[26] = (byte)0x00;
        BYTES[27] = (byte)0x00;
        BYTES[28] = (byte)0x5f;
        BYTES[29] = (byte)0x2a;
        BYTES[30] = (byte)0x02;
        BYTES[31] = (byte)0x01;
        BYTES[32] = (byte)0x11;
        BYTES[33] = (byte)0x71;
        BYTES[34] = (byte)0x81;
        BYTES[35] = (byte)0xc8;

    }

    /**
     * 獲取len
     */
    public static byte[] getLen(int index, byte[] data) {
        // A length byte with bit 7 clear is the whole length, giving one byte with a value from 0
        // to 127.
        if ((data[index] & 0x80) == 0x00) {
            byte[] len = new byte[1];
            len[0] = data[index];
            return len;
        }
        // Otherwise the low 7 bits count the bytes that follow, and the returned array includes
        // this first byte too. For example, 0x81 gives 1 + 1 = 2 bytes.
        byte length = (byte) (data[index] & 0x7f);
        length = (byte) (length + 1);
        byte[] len = new byte[length];
        System.arraycopy(data, index, len, 0, len.length);
        return len;
    }

    /**
     * 獲取標簽
     */
    public static byte[] getTag(int index, byte[] data) {
        // If the low five bits are all set, the tag takes two bytes. For example, 0x3f & 0x1f =
        // 0x1f gives two bytes, while 0x84 & 0x1f = 0x04 gives one.
        if ((data[index] & 0x1f) == 0x1f) {
            byte[] tag = new byte[2];
            tag[0] = data[index];
            tag[1] = data[index + 1];
            return tag;
        }
        byte[] tag = new byte[1];
        tag[0] = data[index];
        return tag;
    }

    /**
     * 獲取value
     *
     * @param index  value的偏移位
     * @param data   數據
     * @param length 有效數據長度
     */
    public static byte[] getValue(int index, byte[] data, int length) {
        byte[] value = new byte[length];
        // System.arraycopy throws IndexOutOfBoundsException when index + length runs past the end
        // of data, so a cut-off final value fails here instead of being shortened.
        System.arraycopy(data, index, value, 0, value.length);
        return value;
    }

    /**
     * 解析55域的TLV數據
     */
    public static List parseFiled55Data(String hexStr) {
        byte[] data = Util.hexStringToByteArray(hexStr);
        List<TlvData> list = new ArrayList<TlvData>();

        int count = 0;

        // The loop ends only when the cursor lands exactly on data.length. An element that runs
        // past the end throws instead.
        while (count < data.length) {
            byte[] tag = getTag(count, data);

            count += tag.length;

            byte[] l = getLen(count, data);

            count += l.length;

            int length = 0;
            if (l.length == 1) {
                // With one length byte, bit 7 is clear, so the signed byte already holds the right
                // value.
                length = l[0];
            } else {
                // Only l[1] is read, as an unsigned value. For example, a byte of 0xc8 is -56 as a
                // Java byte, and -56 + 256 = 200.
                if (l[1] < 0) {
                    length = ((int) (l[1])) + 256;
                } else {
                    length = (int) l[1];
                }
            }
            byte[] value = getValue(count, data, length);
            count += value.length;
            // Each part is stored as hex text, so the length field keeps its original one- or
            // two-byte encoding.
            list.add(new TlvData(Util.BinToHex(tag, 0, tag.length), Util.BinToHex(l, 0, l.length), Util.BinToHex(value, 0, value.length)));

        }
        return list;
    }

    /**
     * Formats each byte as two hex digits plus a space, and adds a line separator after every 16th
     * byte.
     */
    private static void printHex(byte[] data) {
        int len = data.length;
        String str = "";

        for (int i = 0; i < len; i++) {
            int content = 0;
            // Adds 256 to negative bytes so that values from 0x80 to 0xff print as two digits
            // instead of a sign-extended int.
            if (data[i] < 0) {
                content = ((int) (data[i])) + 256;
            } else {
                content = (int) data[i];
            }
            String hexString = Integer.toHexString(content);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            str += hexString + " ";
            if ((i + 1) % 16 == 0) {
                str += LINE_SP;
            }
        }

    }

}
