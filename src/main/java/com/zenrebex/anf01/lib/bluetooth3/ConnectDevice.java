package com.zenrebex.anf01.lib.bluetooth3;

import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zenrebex.anf01.lib.model.AFBleDevice;

/**
 * The classic Bluetooth serial link to the AF reader: the LK SDK's link, which takes the frame's
 * header bytes as they come, with the connected device handed out as an AFBleDevice.
 */
public class ConnectDevice {
    /**
     * Every call goes to the LK link; this class only converts the connected device.
     */
    private final com.zaldalia.p27.lib.bluetooth3.ConnectDevice link = new com.zaldalia.p27.lib.bluetooth3.ConnectDevice();

    public void connectDevice(String address, Context context, long connectOutTime) {
        link.connectDevice(address, context, connectOutTime);
    }

    public boolean isDeviceConnected() {
        return link.isDeviceConnected();
    }

    public AFBleDevice getConnDevice() {
        DcBleDevice device = link.getConnDevice();
        // Builds a new AFBleDevice on each call, and gives null while the link has no device.
        return device == null ? null : new AFBleDevice(device.getDeviceName(), device.getAddress(), device.getmRssi());
    }

    /** The reply frame; null when the send fails, '0','7' when no reply comes within timeout seconds. */
    public byte[] sendData(byte[] data, int timeout) {
        return link.sendData(data, timeout);
    }

    /**
     * Sends without waiting for a reply. The returned int is whatever the LK link gives.
     */
    public int sendData_onlySend(byte[] data, int timeout) {
        return link.sendData_onlySend(data, timeout);
    }

    public boolean disconnectDevice() {
        return link.disconnectDevice();
    }
}
