/*
 * Keeps a static map of Bluetooth devices found by an LE scan. Devices are keyed by address in
 * discovery order, and a repeat sighting replaces the earlier entry.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleAdapterUtil{
	private static Map<String, BluetoothDevice> btMap = new LinkedHashMap<String, BluetoothDevice>();
	public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private static final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			addDevice(device);
		}
	};
	
	static public synchronized void addDevice(BluetoothDevice btDevice){
		btMap.put(btDevice.getAddress(), btDevice);
	}
	
	/**
	 * Stops the LE scan and also cancels classic discovery; only the result of the cancel is
	 * returned.
	 */
	static public boolean stopDiscovery(){
		if (bluetoothAdapter == null) {
			return false;
		}
		bluetoothAdapter.stopLeScan(leScanCallback);
		return bluetoothAdapter.cancelDiscovery();
	}
	
	static public boolean startScan(){
		// The map is emptied before the adapter checks, so a failed start still clears earlier
		// results.
		btMap.clear();
		if (bluetoothAdapter == null) {
			return false;
		}
		if (!bluetoothAdapter.isEnabled()) {
			return false;
		}
		return bluetoothAdapter.startLeScan(leScanCallback);
	}
	
	static public boolean clearDevices(){
		btMap.clear();
		return true;
	}
	
	/**
	 * Returns the live map itself, so later scan results and clears show up in it.
	 */
	public static Map<String, BluetoothDevice> getDevices() {
		return btMap;
	}
	
}
