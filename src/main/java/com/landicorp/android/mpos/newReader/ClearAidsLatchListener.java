/*
 * Lets a thread waiting on a CountDownLatch learn whether the reader cleared its AIDs. Success
 * sets the owner's flag, and any error just releases the latch.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class ClearAidsLatchListener implements BasicReaderListeners.ClearAidsListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	ClearAidsLatchListener(LandiAbstractReader owner, CountDownLatch latch) {
		this.reader = owner;
		this.latch = latch;
	}

	@Override
	public void onClearAidsSucc() {
		// The flag is set before the latch opens so the waiter sees it. An error leaves it
		// unchanged, so it must read false beforehand to mean anything.
		this.reader.flag = true;
		this.latch.countDown();
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}

}
