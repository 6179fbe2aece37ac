package com.cylalix.bluetoothsdk.util;

import com.cylalix.impay.device.GPMethods;

import java.util.Arrays;

public class Utils {
	/**
	 * The first len bytes as hex; empty for no buffer or a length below one (an error code).
	 */
	public static String bytesToHexString(byte[] src, int len) {
		if (src == null || len <= 0) {
			return "";
		}
		// A len beyond src is clamped. For example, len 8 on 4 bytes gives 8 hex digits.
		return GPMethods.bytesToHexString(Arrays.copyOf(src, Math.min(len, src.length)));
	}
}
