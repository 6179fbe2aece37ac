package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): connection events. */
public interface MposDeviceEventListener {
	void success(MposDevice device);

	void fail(String message);

	void closed();
}
