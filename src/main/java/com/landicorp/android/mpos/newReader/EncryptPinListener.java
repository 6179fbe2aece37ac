/*
 * Carries an encrypted PIN block back to a thread waiting on a CountDownLatch. On success the
 * block is stored in the owner's pinBlockString, and on error only the latch is released.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class EncryptPinListener implements BasicReaderListeners.EncryptPinDataListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	EncryptPinListener(LandiAbstractReader owner, CountDownLatch latch) {
		this.reader = owner;
		this.latch = latch;
	}

	@Override
	public void onEncryptPinSucc(String pinBlock) {
		// Written before countDown so it is visible after await. An error leaves the previous
		// pinBlockString in place.
		this.reader.pinBlockString = pinBlock;
		this.latch.countDown();
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}
}
