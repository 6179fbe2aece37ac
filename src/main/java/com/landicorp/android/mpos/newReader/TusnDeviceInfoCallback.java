/*
 * Fallback reached when the TUSN request fails. It reads device info to use the terminal serial as
 * the TUSN, and reports the card as read to the listener whether or not that request succeeds.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TusnDeviceInfoCallback implements BasicReaderListeners.GetDeviceInfoListener {

	private final MposCardInfo cardInfo;
	private final PublicInterface.ReadCardListener listener;
	final TusnInfoCallback owner;

	TusnDeviceInfoCallback(TusnInfoCallback owner, MposCardInfo cardInfo, PublicInterface.ReadCardListener listener) {
		this.owner = owner;
		this.cardInfo = cardInfo;
		this.listener = listener;
	}

	@Override
	public void onError(int errCode, String message) {
		// Both paths set the same eight-space encrypted TUSN. On error the TUSN itself stays
		// unset.
		this.cardInfo.setTusnEnc("        ");
		this.listener.readCardSuccess(this.cardInfo);
	}

	@Override
	public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
		// The terminal serial stands in as the TUSN.
		this.cardInfo.setTusn(deviceInfo.terminalSn);
		this.cardInfo.setTusnEnc("        ");
		this.listener.readCardSuccess(this.cardInfo);
	}

}
