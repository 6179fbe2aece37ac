/*
 * Serializable value object for a discovered Bluetooth device that holds its name, MAC address and
 * signal strength as strings, read and replaced through getters and setters.
 */
package com.zenrebex.anf01.lib.model;

import java.io.Serializable;

/**
 * 描述: 蓝牙设备描述类
 *
 */
public class AFBleDevice implements Serializable {


    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 设备MAC地址
     */
    private String address;

    /**
     * 设备信号
     */
    private String mRssi;
    /**
     * Fixed so that serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = -8395384722813322207L;

    /**
     * Leaves all three fields null until they are set.
     */
    public AFBleDevice() {

    }

    /**
     * Signal strength is taken as text, not as a number.
     */
    public AFBleDevice(String deviceName, String address, String rssi) {
        this.deviceName = deviceName;
        this.address = address;
        this.mRssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getmRssi() {
        return mRssi;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setmRssi(String mRssi) {
        this.mRssi = mRssi;
    }
}
