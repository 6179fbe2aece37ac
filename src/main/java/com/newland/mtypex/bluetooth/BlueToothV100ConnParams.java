package com.newland.mtypex.bluetooth;

import com.newland.mtype.DeviceConnParams;

/**
 * A reader paired over classic Bluetooth, by its address.
 */
public class BlueToothV100ConnParams implements DeviceConnParams {
    private final String address;

    public BlueToothV100ConnParams(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
