/*
 * Declares the callbacks that a card-reader driver uses to report pairing, card detection,
 * decoding, key serial number and IC exchange results to its client. An implementation receives
 * whichever events the driver fires, in the driver's order.
 */
package com.jf.template;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;

public interface CSwiperStateChangedListener {
    void onBluetoothBounding();
    void onBluetoothBounded();
    void onConnectTimeout();
    /**
     * Errors come with a numeric code plus a free-form data string. Decoding failures arrive
     * separately through onDecodeError.
     */
    void onError(int errorCode, String data);
    void onInterrupted();
    void onWaitingForCardSwipe();
    void onDetectTrack();
    void onDetectIC();
    void onTradeCancel();
    void onSwipeCardTimeout();
    void onAudioDetectStart();
    void onAudioDetected();
    void onDecodingStart();
    void onDecodeError(int errorCode);
    /**
     * Sends all read results in one call. isIc tells a chip read from a track read, and icData
     * carries the chip data as a string.
     */
    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String pan,
                           String expiryDate, String cardHolderName, String mac, String cardSerialNo,
                           boolean isIc, String pinBlock, String icData);
    void onDeviceFound(ArrayList<BluetoothIBridgeDevice> bluetoothDeviceList);
    void onGetKsnCompleted(String ksn);
    /**
     * Gives both the request and the response bytes of one IC exchange along with its error code.
     */
    void onICResponse(int errorCode, byte[] req, byte[] resp);
}
