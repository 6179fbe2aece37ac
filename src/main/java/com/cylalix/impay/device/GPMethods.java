package com.cylalix.impay.device;

public class GPMethods {
	/**
	 * Upper-case hex, two digits a byte, so a pattern "9F26" comes back as it was given.
	 */
	public static String bytesToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// b & 0xff makes a negative byte print as two digits: -1 gives "FF".
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
