/*
 * Handles PIN entry for an IC card that EmvContinueCallback has already read. A returned PIN block
 * is stored on the card info before the reader's TUSN step. Errors become delegate calls.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class IcPinCallback implements BasicReaderListeners.InputPinListener {

	private final MposCardInfo cardInfo;
	final EmvContinueCallback owner;

	IcPinCallback(EmvContinueCallback owner, MposCardInfo cardInfo) {
		this.owner = owner;
		this.cardInfo = cardInfo;
	}

	@Override
	public void onError(int errCode, String message) {
		// Code 0x8e03 still reports the card as read. The card info then has no PIN and skips
		// getTusnStep, so no TUSN is added.
		if (errCode == 0x8e03) {
			this.owner.owner.owner.reader.readCardDelegate.readCardSuccess(cardInfo);
		} else if (errCode == 0x8e10) {
			this.owner.owner.owner.reader.readCardDelegate.operaTimeOut();
		} else if (errCode == 0x8e11 || errCode == 0x8e12) {
			this.owner.owner.owner.reader.readCardDelegate.cancelInputPin();
		} else {
			this.owner.owner.owner.reader.readCardDelegate.failReadPin();
		}
	}

	@Override
	public void onInputPinSucc(byte[] pinBlock) {
		this.cardInfo.setEncrypPin(pinBlock);
		this.owner.owner.owner.reader.getTusnStep(cardInfo);
	}

}
