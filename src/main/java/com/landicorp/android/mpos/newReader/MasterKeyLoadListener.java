/*
 * Lets a thread blocked on a CountDownLatch learn whether the reader loaded the master key.
 * Success sets the owner's flag, and both success and error release the latch.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.concurrent.CountDownLatch;

class MasterKeyLoadListener implements BasicReaderListeners.LoadMasterKeyListener {

	private final CountDownLatch latch;
	final LandiAbstractReader reader;

	MasterKeyLoadListener(LandiAbstractReader owner, CountDownLatch latch) {
		this.reader = owner;
		this.latch = latch;
	}

	@Override
	public void onError(int errCode, String message) {
		this.latch.countDown();
	}

	@Override
	public void onLoadMasterKeySucc() {
		// The flag is set before countDown so the waiter sees it. The error path leaves it as it
		// was, so a stale true would look like success.
		this.reader.flag = true;
		this.latch.countDown();
	}

}
