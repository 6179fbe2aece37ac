/*
 * First link of the IC card chain. Once the reader has selected an application, it starts EMV
 * processing through EmvProcessCallback, carrying the select result and its settings forward. On
 * error it sorts the code into timeout, cancel or plain failure for the read-card delegate.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class EmvStartCallback implements BasicReaderListeners.StartEmvTradeListener {

	private final boolean useCipher;
	private final boolean needsPin;
	private final int pinLength;
	final LandiAbstractReader reader;
	private final long pan;

	EmvStartCallback(LandiAbstractReader owner, boolean useCipher, boolean needsPin, int pinLength, long pan) {
		this.reader = owner;
		this.useCipher = useCipher;
		this.needsPin = needsPin;
		this.pinLength = pinLength;
		this.pan = pan;
	}

	@Override
	public void onError(int errCode, String message) {
		// WaitingCardCallback and the PIN callbacks use the same split of error codes.
		if (errCode == 0x8e10) {
			this.reader.readCardDelegate.operaTimeOut();
		} else if (errCode == 0x8e11 || errCode == 0x8e12) {
			this.reader.readCardDelegate.cancelReadCard();
		} else {
			this.reader.readCardDelegate.failReadCard();
		}
	}

	@Override
	public void onStartEmvTradeSucc(MPosSelectApplicationResult selectApplicationResult) {
		EmvProcessCallback callback = new EmvProcessCallback(this, this.useCipher,
				selectApplicationResult, this.needsPin, this.pinLength, this.pan);
		// EMVProcess gets null as its first argument; the select result travels on inside the new
		// callback instead.
		this.reader.getReaderImpl().EMVProcess(null, callback);
	}

}
