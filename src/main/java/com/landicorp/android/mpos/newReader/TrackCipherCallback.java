/*
 * Builds the magnetic card info from the reader's encrypted track data. It uses the card number
 * from PanCallback as the account and the expiry date exactly as the reader returned it. It then
 * either opens PIN entry, with MagneticPinCallback finishing the read, or goes straight to the
 * reader's TUSN step. A failed track request ends the read as failed.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class TrackCipherCallback implements BasicReaderListeners.GetTrackDataCipherListener {

	private final String account;
	private final boolean needsPin;
	private final int pinLength;
	final PanCallback owner;
	private final long pan;

	TrackCipherCallback(PanCallback owner, String cardNo, boolean needsPin, int pinLength, long pan) {
		this.owner = owner;
		this.account = cardNo;
		this.needsPin = needsPin;
		this.pinLength = pinLength;
		this.pan = pan;
	}

	@Override
	public void onError(int errCode, String message) {
		this.owner.reader.readCardDelegate.failReadCard();
	}

	@Override
	public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String expDate) {
		MposCardInfo cardInfo = new MposCardInfo();
		cardInfo.setAccount(this.account);
		cardInfo.setTrack1Data(track1);
		cardInfo.setTrack2Data(track2);
		cardInfo.setTrack3Data(track3);
		cardInfo.setCardExpDate(expDate);
		cardInfo.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);
		// notifyInputPin reaches the delegate before the reader's PIN entry is started.
		if (this.needsPin) {
			this.owner.reader.readCardDelegate.notifyInputPin();
			// %012d only pads: 56 becomes "000000000056", while a value longer than twelve digits
			// keeps its full length. pinLength above 127 wraps when cast to byte.
			MPosInputPinDataIn pinData = MposLibUtils.createMPosInputPinDataIn(((byte) 1),
                                           ((byte) 0), ((byte) this.pinLength), StringUtil.hexStr2Bytes(String.format("%012d", Long.valueOf(this.pan))), this.account);
			this.owner.reader.getReaderImpl().inputPin(pinData, new MagneticPinCallback(this, cardInfo));
		} else {
			this.owner.reader.getTusnStep(cardInfo);
		}
	}
}
