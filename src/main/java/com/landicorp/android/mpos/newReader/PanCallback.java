/*
 * Starts the magnetic card path once the reader has returned the card number. Depending on
 * useCipher, it requests either encrypted or plain track data. The number and PIN settings go to
 * TrackCipherCallback or TrackDataCallback, which build the card info. A failed card number
 * request ends the read as failed.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class PanCallback implements BasicReaderListeners.GetPANListener {

	private final boolean useCipher;
	private final boolean needsPin;
	private final int pinLength;
	final LandiAbstractReader reader;
	private final long pan;

	PanCallback(LandiAbstractReader reader, boolean useCipher, boolean needsPin, int pinLength, long pan) {
		this.reader = reader;
		this.useCipher = useCipher;
		this.needsPin = needsPin;
		this.pinLength = pinLength;
		this.pan = pan;
	}

	@Override
	public void onError(int errCode, String message) {
		this.reader.readCardDelegate.failReadCard();
	}

	@Override
	public void onGetPANSucc(String cardNo) {
		TrackCipherCallback trackCipherCallback;
		MPosTrackParameter trackParameter;
		if (this.useCipher) {
			trackParameter = new MPosTrackParameter();
			// Only the encrypted request sets a track key index, here 0.
			trackParameter.setTrackKeyIndex(((byte)0));
			trackCipherCallback = new TrackCipherCallback(this, cardNo, this.needsPin, this.pinLength, this.pan);
			this.reader.getReaderImpl().getTrackDataCipher(trackParameter, trackCipherCallback);
		} else {
			// The plain request sends a parameter object with no field set.
			trackParameter = new MPosTrackParameter();
			TrackDataCallback trackDataCallback = new TrackDataCallback(this, cardNo, this.needsPin, this.pinLength, this.pan);
			this.reader.getReaderImpl().getTrackData(trackParameter, trackDataCallback);
		}
	}

}
