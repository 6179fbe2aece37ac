package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): a reader driver. */
public interface MposDriver {
	boolean initDriver();

	/** Connects the reader at the Bluetooth address; the listener hears success or fail. */
	void connectionDevice(String address, MposDeviceEventListener listener);

	void connectionDeviceByAudio(MposDeviceEventListener listener);

	MposDevice getCurrentDevice();
}
