/*
 * Builds the magnetic card info from plain track data. The expiry date comes from the reader's own
 * field when that has at least four characters, and otherwise from track 2. Like the cipher path,
 * it then either opens PIN entry through TrackPinCallback or continues to the TUSN step. A failed
 * track request ends the read as failed.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MposTrackData;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class TrackDataCallback implements BasicReaderListeners.GetTrackDataListener {
	private final String account;
	private final boolean needsPin;
	private final int pinLength;
	final PanCallback owner;
	private final long pan;

	TrackDataCallback(PanCallback panCallback, String cardNo, boolean needsPin, int pinLength, long pan) {
		this.owner = panCallback;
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
	public void onGetTrackDataSucc(MposTrackData mPosTrackData) {
		MposCardInfo cardInfo = new MposCardInfo();
		cardInfo.setAccount(this.account);
		cardInfo.setTrack1Data(mPosTrackData.getTrack1());
		cardInfo.setTrack2Data(mPosTrackData.getTrack2());
		cardInfo.setTrack3Data(mPosTrackData.getTrack3());
		cardInfo.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);
		String expDate = null;
		String track2 = mPosTrackData.getTrack2();
		// A null expiry field, or one shorter than four characters, falls back to scanning track 2
		// for the first 'D', 'd' or '=' separator.
		if (mPosTrackData.getCardExpireDate() == null || mPosTrackData.getCardExpireDate().length() < 4) {
			// take the four digits after the track 2 field separator
			int i;
			for (i = 0; i < track2.length(); ++i) {
				if (track2.charAt(i) == 'D' || track2.charAt(i) == 'd' || track2.charAt(i) == '=') {
					// The four characters after the separator are taken, so
					// "1234567890123456=2512101" gives "2512". Fewer than four characters after it
					// make substring throw StringIndexOutOfBoundsException.
					expDate = track2.substring(i + 1, i + 5);
					break;
				}
			}
		} else {
			expDate = mPosTrackData.getCardExpireDate();
		}

		// If track 2 has no separator, expDate stays null and the card info's expiry date is left
		// unset.
		if (expDate != null) {
			cardInfo.setCardExpDate(expDate);
		}
		// notifyInputPin is sent before inputPin starts. The pan value is padded to twelve digits,
		// so 7 becomes "000000000007".
		if (this.needsPin) {
			this.owner.reader.readCardDelegate.notifyInputPin();
			MPosInputPinDataIn pinData = MposLibUtils.createMPosInputPinDataIn((byte)1, (byte)0, (byte)this.pinLength,
                    StringUtil.hexStr2Bytes(String.format("%012d", Long.valueOf(this.pan))), this.account);
			this.owner.reader.getReaderImpl().inputPin(pinData, new TrackPinCallback(this, cardInfo));
		} else {
			this.owner.reader.getTusnStep(cardInfo);
		}
	}
}
