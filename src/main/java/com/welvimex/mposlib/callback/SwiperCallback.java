/*
 * Declares the events of a card-reading session that the app implements: bonding and loss of the
 * link, the reader's KSN, waits and detections for a swipe or a chip, one call carrying all
 * decoded card fields, and errors, timeouts, cancellation and interruption.
 */
package com.welvimex.mposlib.callback;

/**
 * Outcomes of a CardSwiper session, reported to the app.
 */
public interface SwiperCallback {
    void onBluetoothBounding();

    void onBluetoothBounded();

    void onGetKsnCompleteted(String ksn);

    void onConnectTimeOut();

    void onDeviceDisConnected();

    void onWaitingForCardSwipe();

    void onDetectTrack();

    void onDetectIC();

    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String expiryDate,
                           String cardMac, String cardRandom, String cardType, String icInfo, boolean isIc,
                           String pinInfo, String icData);

    void onError(int errorCode, String errorMessage);

    void onSwipeCardTimeOut();

    void onTradeCancel();

    void onInterrupte();
}
