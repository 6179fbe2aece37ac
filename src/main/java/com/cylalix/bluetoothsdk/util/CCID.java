package com.cylalix.bluetoothsdk.util;

/**
 * CCID bulk messages: a 10-byte header (type, data length little-endian, slot, sequence, three
 * type-specific bytes), then the data.
 */
public class CCID {
	public static final byte SET_PARAMETERS = 0x61;
	public static final byte ICC_POWER_ON = 0x62;
	public static final byte ICC_POWER_OFF = 0x63;
	public static final byte GET_SLOT_STATUS = 0x65;
	public static final byte XFR_BLOCK = 0x6F;
	public static final byte ABORT = 0x72;
	/**
	 * Protocol T=0 with default timing (Fi/Di 0x11, no extra guard time, waiting integer 10).
	 */
	public static final byte[] T0_PARAMETERS = { 0x11, 0x00, 0x00, 0x0A, 0x00 };

	private static byte sequence = 0;

	public static synchronized byte[] message(byte type, byte[] data, int dataLen) {
		// dataLen must not exceed data.length. Bytes 5, 7, 8 and 9 (slot and type-specific bytes)
		// stay zero.
		byte[] message = new byte[10 + dataLen];
		message[0] = type;
		// Little-endian: dataLen 300 (0x12C) gives 2C 01 00 00.
		message[1] = (byte) dataLen;
		message[2] = (byte) (dataLen >> 8);
		message[3] = (byte) (dataLen >> 16);
		message[4] = (byte) (dataLen >> 24);
		// Wraps from 127 to -128 and continues. synchronized keeps the numbers distinct across
		// threads.
		message[6] = sequence++;
		// With dataLen 0, data may be null.
		if (dataLen > 0) {
			System.arraycopy(data, 0, message, 10, dataLen);
		}
		return message;
	}

	/**
	 * The data length the header in respBuf announces, read through tmps; -1 while fewer than
	 * the 10 header bytes (len) are held.
	 */
	public static int calDataLen(int len, byte[] tmps, byte[] respBuf) {
		if (len < 10) {
			return -1;
		}
		// Bytes 1 to 4, little-endian. A length of 0x80000000 or more comes out negative.
		System.arraycopy(respBuf, 1, tmps, 0, 4);
		return (tmps[0] & 0xff) | (tmps[1] & 0xff) << 8 | (tmps[2] & 0xff) << 16 | (tmps[3] & 0xff) << 24;
	}

	/**
	 * A time extension: the reader asks for more time while the card works.
	 */
	public static boolean isWaitFrame(byte[] frame) {
		// Byte 0 0x80 is the data-block type, and status byte 7 of 0x80 asks for more time. frame
		// needs at least 8 bytes.
		return frame[0] == (byte) 0x80 && frame[7] == (byte) 0x80;
	}
}
