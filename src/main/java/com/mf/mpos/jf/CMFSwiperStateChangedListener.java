package com.mf.mpos.jf;

/**
 * Events of CMFSwiperController. onDecodeCompleted carries, in order: the result code, KSN, track
 * 2, track 1/2 error, track 2 flag, track 3 flag, random data, PAN, expiry, a MAC prefix, the card
 * type ("0" magnetic, "1" IC, "2" fallback, "3" contactless), the MAC, IC data, whether it is an
 * IC card, the PIN field and the PAN sequence number.
 */
public interface CMFSwiperStateChangedListener {
	void onAudioDetectStart();

	void onAudioDetected();

	void onBluetoothBounded();

	void onBluetoothBounding();

	void onCardSwipeDetected();

	void onConnectTimeout();

	/**
	 * The arguments are positional and mostly String, so a swapped pair still compiles;
	 * implementers must keep the order listed above.
	 */
	void onDecodeCompleted(String result, String ksn, String track2, int track12Error, int track2Flag,
			int track3Flag, String random, String pan, String expiry, String macPrefix, String cardType,
			String mac, String icData, boolean isIcCard, String pinField, String panSn);

	void onDecodeError(int error);

	void onDecodingStart();

	void onDetectIC();

	void onDetectIcc();

	void onDetectNoBlueTooth();

	void onDetectStart();

	void onDetectTrack();

	void onDetecteError();

	void onDetected();

	void onDevicePlugged();

	void onDeviceUnplugged();

	/**
	 * Unlike onDecodeError, carries a message as well as a code.
	 */
	void onError(int code, String msg);

	void onGetKsnCompleted(String ksn);

	void onICResponse(int status, byte[] trxStatus, byte[] icStatus);

	void onInterrupted();

	void onNoDeviceDetected();

	void onSwipeCardTimeout();

	void onTimeout();

	void onTradeCancel();

	void onWaitingForCardSwipe();

	void onWaitingForDevice();
}
