package com.swiper.audio.api;

/**
 * Hears an audio-jack reader: plugging, readiness (with its KSN), data and failures.
 */
public interface AudioPortListener {

    void onDevicePlugged();

    void onDeviceUnplugged();

    void onWaitingForDevice();

    void onNoDeviceDetected();

    void onDeviceReady(String ksn);

    void onDeviceDisconnected();

    void onDataReceived(byte[] data, int sentLength);

    void onTransferTimeout(int sentLength);

    void onError(int code, String message);
}
