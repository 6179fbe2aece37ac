/*
 * Turns bytes into hex text; a null array passes length zero.
 */
package com.cylalix.tyblelib.utils;

import com.cylalix.bluetoothsdk.util.Utils;

public class HexBytesUtils {
	public static String bytesToHexString(byte[] data) {
		return Utils.bytesToHexString(data, data == null ? 0 : data.length);
	}
}
