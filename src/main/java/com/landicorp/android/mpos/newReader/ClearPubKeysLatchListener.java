/*
 * Reports the reader's clear-public-keys reply to a thread blocked on a CountDownLatch. Success
 * sets the owner's flag, and both success and error release the latch once.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class ClearPubKeysLatchListener implements BasicReaderListeners.ClearPubKeysListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	ClearPubKeysLatchListener(LandiAbstractReader reader, CountDownLatch latch) {
		this.reader = reader;
		this.latch = latch;
	}

	@Override
	public void onClearPubKeysSucc() {
		// Set before countDown so the write is visible after await returns. The error path never
		// touches the flag, so a leftover true would read as success.
		this.reader.flag = true;
		this.latch.countDown();
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}

}
