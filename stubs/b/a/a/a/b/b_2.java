package b.a.a.a.b;

/**
 * Stands in for the listener of the obfuscated TY reader SDK (another vendor's SDK that can't be
 * had), with the events TYNewCSwiper takes. Its decode result has the same fields, in the same
 * order, as the other vendors' readers.
 */
public interface b_2 {
    void onBluetoothBounding();

    void onBluetoothBounded();

    void onConnectTimeOut();

    void onGetKsnCompleteted(String ksn);

    void onWaitingForCardSwipe();

    void onDetectTrack();

    void onDetectIC();

    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String pan, String expiryDate,
                           String cardHolderName, String mac, String cardSerialNo, Boolean isIc, String pinBlock,
                           String icData);

    void onError(String code, String message);

    void onSwipeCardTimeOut();

    void onTradeCancel();

    void onDeviceDisconnect();
}
