package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

/**
 * One phone model's Bluetooth setting: for a reader type (PN prefix, "*" for any), the connect
 * way and channel in hex (see BlueToothConfig.setBtConnType).
 */
public class BtConfigBean implements Serializable {
	/**
	 * Fixed, so a list stored before a compatible field change still reads back.
	 */
	private static final long serialVersionUID = 1L;
	private String model;
	private String factory;
	private String deviceType;
	private String connType;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	@Override
	public String toString() {
		return "model=" + model + " factory=" + factory + " deviceType=" + deviceType + " connType=" + connType;
	}
}
