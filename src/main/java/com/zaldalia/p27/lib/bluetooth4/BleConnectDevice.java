package com.zaldalia.p27.lib.bluetooth4;

import android.content.Context;

/**
 * BlueManager's BLE link, the BLE counterpart of bluetooth3.ConnectDevice.
 */
public class BleConnectDevice extends DcBleAPIImpl {

    public BleConnectDevice(Context context) {
        super(context);
    }

    public byte[] sendData(byte[] data, int timeout) {
        // timeout is in seconds, as writeCharacteristic takes it; the result is null when no reply
        // frame arrives.
        return writeCharacteristic(data, timeout);
    }
}
