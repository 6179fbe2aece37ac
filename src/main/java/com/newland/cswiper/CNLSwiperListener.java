package com.newland.cswiper;

/**
 * What CSwiper tells the app. Every call comes on the thread that made the CSwiper.
 */
public interface CNLSwiperListener {

    /**
     * Like every call here, comes on the thread that made the CSwiper; blocking in a handler holds
     * up that thread.
     */
    void onDevicePlugged();

    void onDeviceUnplugged();

    void onWaitingForDevice();

    void onDeviceDetected();

    void onBluetoothBounding();

    void onBluetoothBounded();

    void onDetectNoBlueTooth();

    void onGetKsnCompleted(String ksn);

    void onWaitingForCardSwipe();

    /**
     * A chip card was detected.
     */
    void onDetectIcc();

    /**
     * A card read. encTracks is the second and third track, encrypted, in hex; the lengths are in
     * bytes. ksnPsam is the KSN followed by the PSAM number (the KSN without its first 4 hex
     * characters). pinBlock is null when no PIN was asked for.
     */
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
            int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName,
            String mac, String ksnPsam, boolean isIcCard, String pinBlock, String icData, String cardMode);

    /**
     * The same card data in the order of the earlier controller, icData before isIcCard.
     */
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
            int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName,
            String mac, String ksnPsam, String icData, boolean isIcCard, String pinBlock, String cardMode);

    void onTimeout();

    void onTradeCancel();

    void onInterrupted();

    /**
     * code and message describe the failure.
     */
    void onError(int code, String message);
}
