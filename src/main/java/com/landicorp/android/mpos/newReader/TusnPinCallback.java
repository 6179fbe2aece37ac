/*
 * Starts a flow of its own. After a PIN is entered, it creates fresh card info that holds only the
 * PIN block, then requests TUSN info keyed on the last six characters of the string it was given.
 * Errors are sorted into timeout, cancel or PIN failure on the listener, not the reader's
 * delegate.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TusnPinCallback implements BasicReaderListeners.InputPinListener {

	private final PublicInterface.ReadCardListener listener;
	final LandiAbstractReader reader;
	private final String tusnSource;

	TusnPinCallback(LandiAbstractReader owner, PublicInterface.ReadCardListener listener, String cardNo) {
		this.reader = owner;
		this.listener = listener;
		this.tusnSource = cardNo;
	}

	@Override
	public void onError(int errCode, String message) {
		if (errCode == 0x8e10) {
			this.listener.operaTimeOut();
		} else if (errCode == 0x8e11 || errCode == 0x8e12) {
			this.listener.cancelInputPin();
		} else {
			this.listener.failReadPin();
		}
	}

	@Override
	public void onInputPinSucc(byte[] pinBlock) {
		// This card info starts empty and gains no account or track data here.
		MposCardInfo cardInfo = new MposCardInfo();
		cardInfo.setEncrypPin(pinBlock);
		BasicReader response = this.reader.getReaderImpl();
		String cardSeriesNo = this.tusnSource;
		TusnInfoCallback callback = new TusnInfoCallback(this, cardInfo, this.listener);
		// With "1234567890123456", "123456" is sent. A string shorter than six characters makes
		// substring throw before any request is made.
		response.getTusnInfo(cardSeriesNo.substring(cardSeriesNo.length() - 6), callback);
	}

}
