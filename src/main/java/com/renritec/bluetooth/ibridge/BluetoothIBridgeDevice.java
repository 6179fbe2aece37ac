package com.renritec.bluetooth.ibridge;

import java.util.HashMap;
import java.util.Map;

/**
 * A remote reader as the link knows it: address, name and whether a connection to it is open.
 * There is one instance per address, so every holder sees the same connection state. Only the
 * classic (SPP) kind is carried by this link.
 */
public class BluetoothIBridgeDevice {

    public static final int DEVICE_TYPE_CLASSIC = 0;

    private static final Map<String, BluetoothIBridgeDevice> DEVICES = new HashMap<String, BluetoothIBridgeDevice>();

    private final String address;
    private String name;
    volatile boolean connected;

    private BluetoothIBridgeDevice(String address) {
        this.address = address;
    }

    public static synchronized BluetoothIBridgeDevice createBluetoothIBridgeDevice(String address, int type) {
        BluetoothIBridgeDevice device = DEVICES.get(address);
        if (device == null) {
            device = new BluetoothIBridgeDevice(address);
            DEVICES.put(address, device);
        }
        return device;
    }

    void setDeviceName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return name;
    }

    public String getDeviceAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }
}
