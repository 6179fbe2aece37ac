/*
 * Receives the reader's TUSN reply in the flow that TusnPinCallback starts. On success, the TUSN
 * and its encrypted form go onto the card info before the listener's readCardSuccess. On error it
 * does not fail the read; it asks for device info and hands off to TusnDeviceInfoCallback.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TusnInfoCallback implements BasicReaderListeners.GetTusnInfoListener {

	private final PublicInterface.ReadCardListener listener;
	private final MposCardInfo cardInfo;
	final TusnPinCallback owner;

	TusnInfoCallback(TusnPinCallback owner, MposCardInfo cardInfo, PublicInterface.ReadCardListener listener) {
		this.owner = owner;
		this.cardInfo = cardInfo;
		this.listener = listener;
	}

	@Override
	public void onError(int errCode, String message) {
		// The error code and message are ignored; every error takes this device info fallback.
		BasicReader basicReader = this.owner.reader.getReaderImpl();
		TusnDeviceInfoCallback callback = new TusnDeviceInfoCallback(this, this.cardInfo, this.listener);
		basicReader.getDeviceInfo(callback);
	}

	@Override
	public void onGetTusnInfoSucc(MPosTusnInfo mPosTusnInfo) {
		this.cardInfo.setTusn(mPosTusnInfo.getTusn());
		this.cardInfo.setTusnEnc(mPosTusnInfo.getTusnEnc());
		this.listener.readCardSuccess(this.cardInfo);
	}

}
