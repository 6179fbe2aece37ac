package com.xgd.epay.impay.device;

import android.bluetooth.BluetoothDevice;

import com.jifu.pos.CACSwiperStateChangedListener;

/**
 * Stands in for the listener of the XGD reader SDK (another vendor's SDK that can't be had), with
 * the events XGDCSwiper takes: the ACC SDK's CSwiper events and these. The stand-in reader is
 * found by address, never by audio or a scan, so the audio and device-found events never come.
 */
public interface CSwiperStateChangedListener extends CACSwiperStateChangedListener {
    void onAudioDetectStart();

    void onAudioDetecteFail();

    void onAudioDetected();

    void onBluetoothFounded(BluetoothDevice device);

    void onDecodingStart();

    void onDecodeError(int code);
}
