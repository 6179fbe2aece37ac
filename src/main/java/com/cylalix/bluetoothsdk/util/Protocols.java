package com.cylalix.bluetoothsdk.util;

import com.cylalix.bluetoothsdk.connect.CommThread;

import java.util.concurrent.TimeUnit;

public class Protocols {
	/**
	 * Moves the next frame CommThread assembled into respBuf; the length copied, or 0 when none came
	 * within 10 ms.
	 */
	public static int getNextCCID(byte[] respBuf) {
		byte[] frame;
		try {
			// An interrupt counts as no frame.
			frame = CommThread.ccidCache.poll(10, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return 0;
		}
		if (frame == null) {
			return 0;
		}
		// A frame longer than respBuf is cut to fit, and the rest is lost.
		int length = Math.min(frame.length, respBuf.length);
		System.arraycopy(frame, 0, respBuf, 0, length);
		return length;
	}
}
