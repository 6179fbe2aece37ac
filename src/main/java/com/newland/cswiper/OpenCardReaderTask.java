/*
 * Runnable that starts one card read on the owner's device. If the owner is already connected, it
 * clears the first session key and passes the three key arrays and the timeout to startInternal.
 * Otherwise it connects, opens the ME11 external module's reader for a swipe or an IC card, and
 * blocks until a result arrives or the timeout ends. A magnetic-stripe result becomes a CardData
 * posted as success; an IC card posts the IC-detected runnable. Failures store a SwiperError and
 * post the error runnable. Exceptions that follow a cancel produce no callback.
 */
package com.newland.cswiper;

import android.util.Log;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11External;

import java.util.concurrent.TimeUnit;

class OpenCardReaderTask implements Runnable{
	final CSwiperImpl owner;
	/**
	 * openCardReader receives these as thirdBytes, firstBytes, secondBytes; startInternal receives
	 * them in their own order.
	 */
	final byte[] firstBytes;
	final byte[] secondBytes;
	final byte[] thirdBytes;
	/**
	 * Seconds; the value is paired with TimeUnit.SECONDS for the reader.
	 */
	final int timeoutSeconds;
	OpenCardReaderTask(CSwiperImpl owner, byte[] firstBytes,
            byte[] secondBytes, byte[] thirdBytes, int timeoutSeconds){
		this.owner = owner;
		this.firstBytes = firstBytes;
		this.secondBytes = secondBytes;
		this.thirdBytes = thirdBytes;
		this.timeoutSeconds = timeoutSeconds;
	}
	@Override
	public void run() {
		
		// Runs before the connected check, so owner.device must already be set.
		owner.deviceType = owner.device.getDeviceInfo().getPID();
		if (owner.connected) {
			owner.sessionKey1 = null;
			owner.startInternal(firstBytes, secondBytes,
					thirdBytes, timeoutSeconds);
			return;
		}

		try {
			// 检测连接
			owner.connectDevice();
		} catch (Exception e) {
			e.printStackTrace();
			owner.lastError = SwiperError.DEVICE_CONNECT_FAILED;
			owner.handler.post(owner.errorRunnable);
			return;
		}
		try {
			// 启动监听并拿到刷卡状态回调
			owner.cancelled = false;
			owner.me11External = (ME11External) owner.device
					.getExModule("ME11_EXTERNAL");
			// The opened runnable is posted before openCardReader blocks, so the listener can
			// learn the reader is open while it waits.
			owner.handler.post(owner.openedRunnable);
			// Blocks for up to timeoutSeconds waiting for a swipe or an IC insert, and requests
			// the second and third tracks.
			owner.swipeResult = owner.me11External.openCardReader(
					new ModuleType[] { ModuleType.COMMON_SWIPER,
							ModuleType.COMMON_ICCARD }, timeoutSeconds,
					TimeUnit.SECONDS, new SwiperReadModel[] {
							SwiperReadModel.READ_SECOND_TRACK,
							SwiperReadModel.READ_THIRD_TRACK }, (byte) 100,
					"BY_JIFUBAO_MODEL", new WorkingKey(4),
					thirdBytes, firstBytes, secondBytes);
			if (owner.swipeResult != null
					&& owner.swipeResult.getRsltType() == SwipResultType.SUCCESS) {
				String psam = "";
				ModuleType[] readModels = owner.swipeResult.getReadModels();
				// Only the first module type in the result decides the card kind.
				if (readModels[0] == ModuleType.COMMON_ICCARD) {// 为IC卡
					owner.handler.post(owner.iccRunnable);
				} else if (readModels[0] == ModuleType.COMMON_SWIPER) {// 为磁条卡
					byte[] ksnEnc=owner.swipeResult.getKsn();
					String ksn = ksnEnc==null?"":CSwiperImpl.bytesToHex(ksnEnc);
					// A KSN shorter than 20 hex characters gives an empty psam; otherwise psam
					// drops the first 4 characters, so 20 characters give 16.
					if (ksn.length() < 20) 
					{
						psam="";
					} else
					 {
						
						psam = ksn.substring(4);
					}
					byte[] secondTrackData=owner.swipeResult.getSecondTrackData();
					// The second track's hex goes into CardData's track 2 slot and the third
					// track's into track 3. Lengths are bytes, so 38 hex characters give 19.
					String track1Data = secondTrackData==null?"":CSwiperImpl.bytesToHex(secondTrackData);
					int lenOfTrack2 = track1Data.equals("") ? 0
							: (track1Data.length() / 2);
					byte[] thirdTrackData=owner.swipeResult.getThirdTrackData();
					String track2Data = thirdTrackData==null?"":CSwiperImpl.bytesToHex(thirdTrackData);
					int lenOfTrack3 = track2Data.equals("") ? 0 : (track2Data
							.length() / 2);
					// 随机数mac
					byte[] extInfo = owner.swipeResult.getExtInfo();
					String strEncData = extInfo==null?"":CSwiperImpl.bytesToHex(extInfo);
					// Extra info shorter than 12 hex characters gives an empty random number and
					// MAC. Otherwise the first 8 characters are the random number and the rest is
					// the MAC, so 24 characters split into 8 and 16.
					String randomNum = strEncData.length() < 12 ? "" : strEncData
							.substring(0, 8);
					String strMac = strEncData.length() < 12 ? ""
							: strEncData.substring(8, strEncData.length());
					// maskedPan
					String maskedPAN ="";
					// A null account number becomes empty text.
					if(owner.swipeResult.getAccount().getAcctNo()==null){
						maskedPAN="";
					}else{
						maskedPAN=owner.swipeResult.getAccount().getAcctNo();
					}
					String validThru = "";
					if(owner.swipeResult.getValidDate()!=null){
						validThru = owner.swipeResult.getValidDate();
					}
	
					// 转换完成
					owner.cardData = new CardData(ksn, psam, maskedPAN,	validThru, "", randomNum, strMac, 0, "", lenOfTrack2, track1Data, lenOfTrack3, track2Data, false, "", CardData.TRANS_TYPE_1);
					owner.handler.post(owner.successRunnable);
				} else {
					// A first module that is neither swiper nor IC card counts as a swipe failure.
					owner.lastError = SwiperError.SWIPE_FAILED;
					Log.e("errorCode", "==" + owner.lastError);
					owner.handler.post(owner.errorRunnable);
				}
			} else {// 刷卡失败
				// Reached for a null result or any result type other than SUCCESS.
				owner.lastError = SwiperError.SWIPE_FAILED;
				owner.handler.post(owner.errorRunnable);
			}
		} catch (final Exception e) {
			// After a cancel, an interrupt or a null pointer is dropped without any callback.
			if (owner.cancelled && (e instanceof InterruptedException)) {
				return;
			}
			if (owner.cancelled && (e instanceof NullPointerException)) {
				return;
			}
			// An interrupt without a cancel reports finished; every other exception reports
			// OPEN_SWIPER_FAILED.
			if (e instanceof InterruptedException) {
				owner.handler.post(owner.finishedRunnable);
			} else {
				owner.lastError = SwiperError.OPEN_SWIPER_FAILED;
				owner.handler.post(owner.errorRunnable);
			}
		}
	}		
}
