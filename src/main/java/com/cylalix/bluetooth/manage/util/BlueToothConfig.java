package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Bluetooth SDK's settings and state, shared by all its instances.
 */
public class BlueToothConfig {
	/** Whether the reader's link is up, as the SDK last saw it. */
	public static boolean BT_CONN_STATE = false;
	/**
	 * Static, so every instance of the SDK sees one address and one link state.
	 */
	public static String currentBtAddress = null;

	/** The way to open the socket (low nibble; 0 tries all) and the RFCOMM channel above it. */
	private static int btConnType = 0;
	private static String targetDeviceType = null;
	/** Progress dialog and toasts: shown for a non-zero setting. */
	private static int dialogVisibleConfig = 0;
	private static int toastVisibleConfig = 0;
	private static boolean initWithBTScan = false;
	/** The devices found since discovery started, by address, in the order found. */
	private static final Map<String, BluetoothDevice> deviceMap = new LinkedHashMap<String, BluetoothDevice>();

	public static int getBtConnType() {
		return btConnType;
	}

	public static void setBtConnType(int connType) {
		btConnType = connType;
	}

	public static void setTargetDeviceType(String deviceType) {
		targetDeviceType = deviceType;
	}

	public static boolean isDialogVisible() {
		return dialogVisibleConfig != 0;
	}

	public static void setDialogVisibleConfig(int visible) {
		dialogVisibleConfig = visible;
	}

	public static boolean isToastVisible() {
		return toastVisibleConfig != 0;
	}

	public static void setToastVisibleConfig(int visible) {
		toastVisibleConfig = visible;
	}

	public static boolean isInitWithBTScan() {
		return initWithBTScan;
	}

	public static void setInitWithBTScan(boolean scan) {
		initWithBTScan = scan;
	}

	public static synchronized void addDevice(BluetoothDevice device) {
		// Keyed by address. A device found again replaces its entry but keeps its first place in
		// the order.
		deviceMap.put(device.getAddress(), device);
	}

	public static synchronized Map<String, BluetoothDevice> getDeviceMap() {
		// The copy is taken under the lock, so callers can iterate it while discovery keeps
		// adding.
		return new LinkedHashMap<String, BluetoothDevice>(deviceMap);
	}

	public static boolean startDiscovery() {
		synchronized (BlueToothConfig.class) {
			// Cleared even when starting fails, so the map only ever holds devices of the latest
			// discovery.
			deviceMap.clear();
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// False when the phone has no Bluetooth adapter.
		return adapter != null && adapter.startDiscovery();
	}

	public static boolean cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.cancelDiscovery();
	}
}
