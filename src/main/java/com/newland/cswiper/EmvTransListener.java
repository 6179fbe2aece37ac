/*
 * EMV callback handler driven by the owner's EmvStartTask. On an online request it takes the
 * encrypted data block from the transaction info, converts it to hex and slices it into card
 * fields for a CardData. For ME30, ME31S and ME31 devices it then passes the masked PAN and the
 * first session key to the owner's online-PIN step instead of posting success; other devices post
 * success at once. Errors, fallback and finish become runnables posted on the owner's handler.
 */
package com.newland.cswiper;

import android.util.Log;

import com.newland.mtype.DeviceType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

class EmvTransListener implements EmvControllerListener{
	final EmvStartTask owner;
	
	EmvTransListener(EmvStartTask owner){
		this.owner = owner;
	}
	@Override
	public void onRequestSelectApplication(EmvTransController controller,	EmvTransInfo info) {
	}
	@Override
	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) {

	}
	@Override
	public void onRequestOnline(EmvTransController transController,	final EmvTransInfo context) {

		try {
			Log.d("sk", "onRequestOnline");
			byte[] data = context.getEncrypt_data();
			// All substring offsets below are hex-character offsets into this full string, two
			// characters per byte.
			String strEncData = CSwiperImpl.bytesToHex(data);

			Log.e("strEncData", "length==" + strEncData.length());
			// MaskedPan
			String maskedPAN = CSwiperImpl.bytesToHex(data, 0, 10);

			// Characters 20–67 are 24 bytes, so lenOfTrack2 becomes 24.
			String strcardIdMask = strEncData.substring(20, 68);

			// 随机数
			String randomNum = strEncData.substring(68, 76);
			String strMac = strEncData.substring(76, 92);
			// 有效期前4位

			String validThru = CSwiperImpl.bytesToText(data, 46, 7)
					.substring(0, 4);

			// Hex characters 106–125, bytes 53–62; psam drops the first 4, leaving 16.
			String ksn = strEncData.substring(106, 126);
			String psam = ksn.substring(4);

			int lenOfTrack1 = 0;

			int lenOfTrack2 = strcardIdMask.equals("") ? 0 : (strcardIdMask
					.length() / 2);

			//tlv 数据
			String strField55 = strEncData.substring(126);

			owner.owner.cardData = new CardData(ksn, psam, maskedPAN, validThru, "", randomNum, strMac, lenOfTrack1, "", lenOfTrack2, strcardIdMask, 0, "", true, strField55, CardData.TRANS_TYPE_1);
			Log.e("cardData", "isICCard==" + owner.owner.cardData.isIcCard()
					+ ", handBrushWay==" + owner.owner.cardData.getHandBrushWay());

			if (owner.owner.deviceType == DeviceType.ME30
					|| owner.owner.deviceType == DeviceType.ME31S
					|| owner.owner.deviceType == DeviceType.ME31) {
				try {
					// When processOnlinePin returns normally, this method returns without posting
					// success itself.
					owner.owner.processOnlinePin(maskedPAN,
							owner.owner.sessionKey1);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					// A PIN timeout posts the timeout runnable; any other failure is reported as
					// EMV_FAILED.
					if (e instanceof ProcessTimeoutException) {
						owner.owner.handler.post(owner.owner.timeoutRunnable);
					} else {
						owner.owner.lastError = SwiperError.EMV_FAILED;
						owner.owner.handler.post(owner.owner.errorRunnable);
					}
				}

			} else {
				owner.owner.handler.post(owner.owner.successRunnable);
			}
		} catch (Exception e) {
			// Data too short for any slice above makes substring throw and ends here as
			// EMV_FAILED.
			owner.owner.lastError = SwiperError.EMV_FAILED;
			owner.owner.handler.post(owner.owner.errorRunnable);
		}
	}
	@Override
	public void onRequestTransferConfirm(EmvTransController controller,EmvTransInfo info) {
	}
	@Override
	public void onError(EmvTransController controller, Exception e) {
		Log.d("sk", "onError");
		owner.owner.lastError = SwiperError.EMV_FAILED;
		owner.owner.handler.post(owner.owner.errorRunnable);
	}

	@Override
	public void onFallback(EmvTransInfo info) {
		Log.e("sk", "onFallback");
		// Fallback is reported as finished, not as an error.
		owner.owner.handler.post(owner.owner.finishedRunnable);
	}
	@Override
	public void onEmvFinished(boolean success, EmvTransInfo info) {
		Log.d("sk", "onEmvFinished");
		owner.owner.handler.post(owner.owner.finishedRunnable);
	}	
}// END CLASS
