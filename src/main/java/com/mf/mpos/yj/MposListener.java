package com.mf.mpos.yj;

import android.bluetooth.BluetoothDevice;

/** MposMain's events; all come on the main looper. */
public interface MposListener {
    /**
     * Every event comes on the main looper; long work here holds up the UI.
     */
    void onFindDevice(BluetoothDevice device);

    void onDeviceConnected();

    void onDeviceConnectTimeout();

    /** 0 when the reader opens, 4 when the card's data has been read. */
    void onTransStatusChange(int status);

    /** The card's data as the frame startPOS builds, with the holder name. */
    void onGetTrackData(String name, String data);

    void onYJEMVError(int code, String msg);

    void onFlotCardCancer();

    void onBackCardNo(String cardNo);
}
