package com.jifu.pos;

/**
 * Stands in for the listener of the ACC reader SDK (another vendor's SDK that can't be had), with
 * the events ACCSwiper takes.
 */
public interface CACSwiperStateChangedListener {
    void onBluetoothBounding();

    void onBluetoothBounded();

    void onConnectTimeout();

    void onGetKsnCompleted(String ksn);

    void onWaitingForCardSwipe();

    void onDetectTrack();

    void onDetectIC();

    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String pan, String expiryDate,
                           String cardHolderName, String mac, String cardSerialNo, boolean isIc, String pinBlock,
                           String icData);

    void onICResponse(int errorCode, byte[] req, byte[] resp);

    void onError(int errorCode, String data);

    void onInterrupted();

    void onSwipeCardTimeout();

    void onTradeCancel();
}
