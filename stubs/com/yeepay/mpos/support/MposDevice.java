package com.yeepay.mpos.support;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Stands in for the host payment app's reader interface package (no registry serves it): a connected reader. */
public interface MposDevice {
	boolean isAlive();

	void disconnect();

	void destory();

	String getDeviceSn();

	Date getDeviceDate();

	void setDeviceDate(Date time);

	boolean hasLCD();

	boolean hasPinKeyboard();

	boolean hasPrinter();

	MposLCD getLCD();

	MposPrinter getPrinter();

	MposStore getStore();

	MPosCardReader getMposCardReader();

	/** Loads the main key and returns its check value. */
	byte[] loadMasterKey(byte[] key);

	boolean loadMasterKey(byte[] encryptKey, byte[] checkValue);

	boolean loadWorkingKey(MposWorkingKeyType type, byte[] key, byte[] checkValue);

	byte[] calMac(byte[] input);

	boolean addICCParameter(byte[] data);

	boolean clearAllAID();

	boolean addPulbicKey(byte[] rid, byte[] data);

	boolean clearAllCAPublicKey(byte[] rid);

	void addParameter(DeviceParamter paramter, String value);

	void addParameters(Map<DeviceParamter, String> parameters);

	String getParameter(DeviceParamter paramter);

	Map<DeviceParamter, String> getParameters(List<DeviceParamter> paramters);

	int getIncreaseFlowNo();
}
