/*
 * Carries a MAC computed by the reader back to a thread waiting on a CountDownLatch. On success
 * the MAC is stored in the owner's macOut, and on error only the latch is released.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class CalcMacLatchListener implements BasicReaderListeners.CalcMacListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	CalcMacLatchListener(LandiAbstractReader reader, CountDownLatch latch) {
		this.reader = reader;
		this.latch = latch;
	}

	@Override
	public void onCalcMacSucc(byte[] mac) {
		// Stored before countDown so the waiter sees it. On error macOut keeps whatever it held
		// before, which may be an earlier call's MAC.
		this.reader.macOut = mac;
		this.latch.countDown();
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}

}
