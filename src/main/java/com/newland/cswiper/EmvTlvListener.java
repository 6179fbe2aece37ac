/*
 * EMV callback handler driven by the owner's EmvStartTask. On an online request it packs the
 * transaction's TLV data together with the owner's external info package. The swiper module then
 * encrypts that data under the two concatenated session keys, and the returned hex string is cut
 * into card fields for a CardData. Success, errors, fallback and finish each become a runnable
 * posted on the owner's handler. Application selection, PIN entry and transfer confirmation do
 * nothing.
 */
package com.newland.cswiper;

import android.util.Log;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

class EmvTlvListener implements EmvControllerListener {
	final EmvStartTask owner;
	EmvTlvListener(EmvStartTask owner){
		this.owner = owner;
	}

	@Override
	public void onRequestSelectApplication(EmvTransController controller,
                                           EmvTransInfo info) {
	}

	@Override
	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) {

	}

	@Override
	public void onRequestOnline(EmvTransController transController,
			final EmvTransInfo context) {
		try {
			Log.d("sk", "onRequestOnline");
			if (context == null) {
				Log.e("context", "context为空");
			} else {
				// setExternalInfoPackage returns the TLV package that is packed to hex and
				// encrypted below.
				TLVPackage tlvPackage = context
						.setExternalInfoPackage(CSwiperImpl.externalInfoPackage);
				
				String cardNo = context.getCardNo();
				String expirationDate = context.getCardExpirationDate();
				context.getInterface_device_serial_number();
				// Key material is sessionKey1 followed by sessionKey2. Any exception from the
				// module lookup or the read lands in the catch, which reports EMV_FAILED.
				String strEncData = ((Swiper) this.owner.owner.device
						.getStandardModule(ModuleType.COMMON_SWIPER))
						.readEncryptICCardData(ISOUtils.hexString(tlvPackage.pack()), ISOUtils.concat(this.owner.owner.sessionKey1, this.owner.owner.sessionKey2))
						.getEncryptData();
				// Every offset below is into this remainder, after the first 10 hex characters are
				// dropped. For example, randomNum is characters 68–75 here, which is 78–85 of
				// strEncData.
				String maskedPAN = strEncData.substring(10,strEncData.length());
				maskedPAN.substring(0, 20);
				// A null expiry or one shorter than 4 characters throws into the catch.
				String validThru = expirationDate.substring(0, 4);

				// 48 hex characters, so lenOfTrack2 below becomes 24.
				String strcardIdMask = maskedPAN.substring(20, 68);

				// 随机数
				String randomNum = maskedPAN.substring(68, 76);
				String strMac = maskedPAN.substring(76, 92);

				// 20 hex characters; psam keeps the last 16 of them.
				String ksn = maskedPAN.substring(106, 126);
				String psam = ksn.substring(4);

				int lenOfTrack1 = 0;

				int lenOfTrack2 = strcardIdMask.equals("") ? 0 : (strcardIdMask
						.length() / 2);

				// tlv 数据
				String strField55 = maskedPAN.substring(126);

				// The masked PAN here is the card number from the EMV info, not a slice of the
				// encrypted data.
				this.owner.owner.cardData = new CardData(ksn, psam, cardNo, validThru, "", randomNum, strMac, lenOfTrack1, "", lenOfTrack2, strcardIdMask, 0, "", true, strField55, CardData.TRANS_TYPE_1);
				// Success is posted directly; this path has no online-PIN step.
				this.owner.owner.handler.post(this.owner.owner.successRunnable);
			}
		} catch (Exception e) {
			this.owner.owner.lastError = SwiperError.EMV_FAILED;
			this.owner.owner.handler.post(this.owner.owner.errorRunnable);
		}
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller,EmvTransInfo info) {
	}

	@Override
	public void onError(EmvTransController controller, Exception e) {
		Log.d("sk", "onError");
		this.owner.owner.lastError = SwiperError.EMV_FAILED;
		this.owner.owner.handler.post(this.owner.owner.errorRunnable);
	}

	@Override
	public void onFallback(EmvTransInfo info) {
		Log.d("sk", "onFallback");
		// Fallback is reported as finished, not as an error.
		this.owner.owner.handler.post(this.owner.owner.finishedRunnable);
	}

	@Override
	public void onEmvFinished(boolean success, EmvTransInfo info) {
		Log.d("sk", "onEmvFinished");
		this.owner.owner.handler.post(this.owner.owner.finishedRunnable);
	}	
}
