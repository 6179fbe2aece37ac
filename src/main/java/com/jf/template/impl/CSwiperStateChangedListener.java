/*
 * Declares the callbacks that ICSwiper implementations report events through, because
 * setCSwiperStateChangedListener in the same package accepts this type. A caller registers one
 * instance and receives the device's pairing, swipe, decode and IC events on it.
 */
package com.jf.template.impl;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;

/**
 * Same callback set as the interface of the same name in com.jf.template, plus
 * onLoadEMVTermConfig; a listener of one type does not satisfy the other.
 */
public interface CSwiperStateChangedListener {
    void onBluetoothBounding();
    void onBluetoothBounded();
    void onConnectTimeout();
    /**
     * errorCode and data are passed through from the reporting device without any translation.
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
     * A single call carries every track, PAN, MAC, PIN block and IC field, so a change to the
     * parameter list breaks every implementation.
     */
    void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPan, String pan,
                           String expiryDate, String cardHolderName, String mac, String cardSerialNo,
                           boolean isIc, String pinBlock, String icData);
    void onDeviceFound(ArrayList<BluetoothIBridgeDevice> bluetoothDeviceList);
    void onGetKsnCompleted(String ksn);
    void onICResponse(int errorCode, byte[] req, byte[] resp);
    /**
     * Reports the terminal configuration load result as a success flag plus a code.
     */
    void onLoadEMVTermConfig(boolean success, int code);
}
