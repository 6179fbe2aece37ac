package com.xgd.epay.impay.device;

import android.bluetooth.BluetoothDevice;

/**
 * Stands in for the listener of the XGD reader SDK (another vendor's SDK that can't be had), with
 * the events XGDCSwiper takes. The stand-in reader is found by address, never by audio or a
 * scan, so the audio and device-found events never come.
 */
public interface CSwiperStateChangedListener {
    void onAudioDetectStart();

    void onAudioDetecteFail();

    void onAudioDetected();

    void onBluetoothFounded(BluetoothDevice device);

    void onBluetoothBounding();

    void onBluetoothBounded();

    void onConnectTimeout();

    void onGetKsnCompleted(String ksn);

    void onWaitingForCardSwipe();

    void onDetectTrack();

    void onDetectIC();

    void onDecodingStart();

    void onDecodeError(int code);

    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String pan, String expiryDate,
                           String cardHolderName, String mac, String cardSerialNo, boolean isIc, String pinBlock,
                           String icData);

    void onICResponse(int code, byte[] request, byte[] response);

    void onError(int code, String message);

    void onInterrupted();

    void onSwipeCardTimeout();

    void onTradeCancel();
}
