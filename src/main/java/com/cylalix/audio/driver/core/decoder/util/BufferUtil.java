package com.cylalix.audio.driver.core.decoder.util;

/**
 * Byte and sample helpers of driver D: hex text, the frame check and the send id. The code names
 * neither check nor prefix layout; chosen here, and shared with the stand-in reader: the check is
 * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) appended high byte first, the prefix is
 * the id followed by its complement.
 */
public class BufferUtil {
    public static String dumpPath = null;

    /**
     * Stops at the shorter of length and the array, so an oversized length is safe. Bytes print as
     * upper-case pairs with single spaces between them, e.g. {0x0A, 0xFF} gives "0A FF".
     */
    public static String toHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        return sb.toString().trim();
    }

    /**
     * Two bytes of 16-bit little-endian PCM to one sample.
     */
    public static short toShort(byte low, byte high) {
        // low is masked so that its sign bit cannot spread into the high byte. The sign of high
        // carries into the sample, e.g. low 0x34, high 0x12 gives 0x1234.
        return (short) ((low & 0xff) | (high << 8));
    }

    /**
     * Limits samples to the symmetric range, so -32768 becomes -32767.
     */
    public static void clamp(short[] samples, int offset, int length) {
        // offset + length must lie within the array.
        for (int i = offset; i < offset + length; i++) {
            if (samples[i] == Short.MIN_VALUE) {
                samples[i] = -Short.MAX_VALUE;
            }
        }
    }

    public static int checksum(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // The shift can push bits past bit 15, and the mask on return drops them. No data
                // gives 0xFFFF.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * The frame is two bytes longer than length, and only the first length bytes of data are
     * copied.
     */
    public static byte[] appendCrc(byte[] data, int length) {
        byte[] frame = new byte[length + 2];
        System.arraycopy(data, 0, frame, 0, length);
        int crc = checksum(data, length);
        frame[length] = (byte) (crc >> 8);
        frame[length + 1] = (byte) crc;
        return frame;
    }

    public static boolean checkCrc(byte[] frame, int length) {
        // length must exceed 2, so a frame carrying only the check never passes.
        return length > 2 && checksum(frame, length - 2)
                == (((frame[length - 2] & 0xff) << 8) | (frame[length - 1] & 0xff));
    }

    /**
     * The prefix is the id and then its complement, e.g. id 0x05 gives 05 FA.
     */
    public static byte[] addSendId(byte[] data, int length, byte sendId) {
        byte[] out = new byte[length + 2];
        out[0] = sendId;
        out[1] = (byte) ~sendId;
        System.arraycopy(data, 0, out, 2, length);
        return out;
    }

    public static boolean checkSendId(byte sendId, byte[] frame) {
        // ~ widens to int, so the cast back to byte is needed for the match.
        return frame.length >= 2 && frame[0] == sendId && frame[1] == (byte) ~sendId;
    }
}
