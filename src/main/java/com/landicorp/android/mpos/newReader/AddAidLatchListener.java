/*
 * Turns the reader's asynchronous add-AID reply into a result that a thread blocked on a
 * CountDownLatch can read. Success sets the owner's flag and an error only releases the latch.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class AddAidLatchListener implements BasicReaderListeners.AddAidListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	AddAidLatchListener(LandiAbstractReader owner, CountDownLatch latch) {
		this.reader = owner;
		this.latch = latch;
	}

	@Override
	public void onAddAidSucc() {

		// Written before countDown so the latch's happens-before edge lets the waiting thread see
		// it after await. An error leaves any earlier true in place.
		this.reader.flag = true;
		this.latch.countDown();
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}

}
