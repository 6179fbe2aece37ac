/*
 * A serializable value holder for a device's name, address and signal strength, filled either by
 * the three-argument constructor or by the setters.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.io.Serializable;

public class DcBleDevice implements Serializable {
	private static final long serialVersionUID = -8395384722813322207L;
	private String deviceName;
	private String address;
	/**
	 * The signal strength is stored as a String, so callers must parse it before comparing values
	 * numerically.
	 */
	private String mRssi;

	/**
	 * Leaves all three fields null.
	 */
	public DcBleDevice() {
	}

	public DcBleDevice(String deviceName, String address, String mRssi) {
		this.deviceName = deviceName;
		this.address = address;
		this.mRssi = mRssi;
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
