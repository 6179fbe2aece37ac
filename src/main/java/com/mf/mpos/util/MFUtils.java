package com.mf.mpos.util;

/**
 * Log helpers.
 */
public class MFUtils {
	/** The first len bytes as upper-case hex pairs separated by spaces, e.g. "0A FF". */
	public static String printHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			if (i > 0)
				sb.append(' ');
			// & 0xFF keeps negative bytes to two digits: -1 prints FF, not FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
