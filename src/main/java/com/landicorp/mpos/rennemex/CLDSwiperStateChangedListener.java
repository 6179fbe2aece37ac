/*
 * Declares the callbacks CLDSwiperController makes to the app, from Bluetooth pairing and the KSN
 * through card detection to the decoded read, IC replies, errors, timeouts and cancellation.
 */
package com.landicorp.mpos.rennemex;

/** What CLDSwiperController tells its app: connection, the KSN, card detection and the read's outcome. */
public interface CLDSwiperStateChangedListener {
    void onBluetoothBounding();

    void onBluetoothBounded();

    void onConnectTimeout();

    void onGetKsnCompleted(String ksn);

    void onWaitingForCardSwipe();

    void onDetectTrack();

    void onDetectIC();

    void onDetectRF();

    void onDecodingStart();

    void onDecodeError(int code);

    /**
     * Reports a finished read in a single call, with every part of the read arriving as one of
     * these sixteen parameters.
     */
    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String pan, String expiryDate, String cardHolderName,
                           String cardType, String mac, String icData, boolean isIc, String pinBlock, String tradeCode);

    void onICResponse(int result, byte[] scriptResult, byte[] responseData);

    void onError(int code, String message);

    void onInterrupted();

    void onSwipeCardTimeout();

    void onTradeCancel();
}
