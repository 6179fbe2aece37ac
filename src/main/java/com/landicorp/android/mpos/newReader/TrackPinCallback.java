/*
 * Handles PIN entry for a magnetic card read from plain tracks by TrackDataCallback. A PIN block
 * is stored on the card info before the TUSN step, and each error code becomes a delegate call.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TrackPinCallback implements BasicReaderListeners.InputPinListener {

	private final MposCardInfo cardInfo;
	final TrackDataCallback owner;

	TrackPinCallback(TrackDataCallback owner, MposCardInfo cardInfo) {
		this.owner = owner;
		this.cardInfo = cardInfo;
	}

	@Override
	public void onError(int errCode, String message) {

		// Code 0x8e03 reports the card as read with no PIN and no TUSN step. The other codes split
		// into timeout, cancel or PIN failure.
		if (errCode == 0x8e03) {
			this.owner.owner.reader.readCardDelegate.readCardSuccess(cardInfo);
		} else if (errCode == 0x8e10) {
			this.owner.owner.reader.readCardDelegate.operaTimeOut();
		} else if (errCode == 0x8e11 || errCode == 0x8e12) {
			this.owner.owner.reader.readCardDelegate.cancelInputPin();
		} else {
			this.owner.owner.reader.readCardDelegate.failReadPin();
		}
	}

	@Override
	public void onInputPinSucc(byte[] pinBlock) {
		this.cardInfo.setEncrypPin(pinBlock);
		this.owner.owner.reader.getTusnStep(cardInfo);
	}

}
