package com.cylalix.tyblelib.utils;

import com.cylalix.bluetoothsdk.util.CCID;

public class FrameParser {
	/**
	 * The data length that the CCID header at the start of frame announces.
	 */
	public static int getFrameLength(byte[] frame) {
		// frame.length is passed as the count held, so a frame under 10 bytes gives -1.
		return CCID.calDataLen(frame.length, new byte[4], frame);
	}
}
