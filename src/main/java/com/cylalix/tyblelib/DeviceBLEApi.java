/*
 * One BLE reader link per instance, with state shared between the caller's thread and the GATT
 * callback thread through the volatile fields. connect opens GATT and polls until BleGattCallback
 * reports notifications on. transCommand wraps the APDU in a CCID transfer block, writes it and
 * polls until the reply is marked complete. Every wait is a 5 ms sleep loop, so each call blocks
 * its caller up to its timeout. Before init, scan returns an empty array and connect returns
 * false.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;

import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.utils.BleAdapterUtil;

import java.util.Arrays;

/**
 * The CCID reader over BLE: a message is written to the write characteristic in 20-byte pieces,
 * and BleGattCallback assembles the reply from the read characteristic's notifications. A reply
 * is the data of the reader's data block.
 */
public class DeviceBLEApi implements ICommunication<Boolean, Context, Object> {
	/** No link, or the message could not be written. */
	public static final int NOT_CONNECTED = -1;
	/**
	 * Returned when no complete reply arrives within the timeout, counted from the later of the
	 * write's end and the last wait frame.
	 */
	public static final int TIMEOUT = -3;
	/**
	 * Message bytes per write. A 5-byte APDU gives a 15-byte message and one piece; a 261-byte
	 * APDU gives 271 bytes and 14 pieces.
	 */
	private static final int PACKET = 20;
	private static final long CONNECT_TIMEOUT = 10000;
	private static final long DISCONNECT_TIMEOUT = 3000;

	final String tag = "DeviceBLEApi";
	private Context context;
	private BluetoothAdapter adapter;

	/**
	 * disConnect's wait ends only when another thread sets this to null, or after its own 3 s
	 * timeout.
	 */
	volatile BluetoothGatt bluetoothGatt;
	volatile BluetoothGattCharacteristic readCharacteristic;
	volatile BluetoothGattCharacteristic writeCharacteristic;
	volatile boolean gattConnected;
	volatile boolean notificationEnabled;
	volatile boolean characteristicNotFound;
	volatile boolean deviceConnected;
	volatile boolean writing;
	/**
	 * writing is set before each piece, and write loops until it is cleared again once that piece
	 * is confirmed.
	 */
	volatile boolean descriptorWriting;

	/** The reply in progress: its data length, the bytes held (header included), and the result. */
	volatile int frameDataLength;
	volatile int receivedLength;
	volatile byte[] frameBuffer;
	volatile byte[] responseData;
	volatile boolean receiveComplete;
	/**
	 * Not reset per command; an older value loses to the start time in the deadline's max.
	 */
	volatile long lastWaitFrameTime;

	@Override
	public Boolean init(Context context, Object... params) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// True only when an adapter exists and Bluetooth is on. The context is kept for
		// connectGatt.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Scans for millTimeout ms; the devices heard, each once.
	 */
	public BluetoothDevice[] scan(int millTimeout) {
		// The shared device list is emptied, so the result holds only this scan.
		BleAdapterUtil.clearDevices();
		BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				BleAdapterUtil.addDevice(device);
			}
		};
		// If the scan cannot start, the empty array comes back at once, without sleeping.
		if (adapter == null || !adapter.startLeScan(callback)) {
			return new BluetoothDevice[0];
		}
		try {
			Thread.sleep(millTimeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		adapter.stopLeScan(callback);
		return BleAdapterUtil.getDevices().values().toArray(new BluetoothDevice[0]);
	}

	/**
	 * param is the reader's address; true once its notifications are on.
	 */
	@Override
	public boolean connect(Object param) {
		if (adapter == null || param == null) {
			return false;
		}
		// Earlier links are dropped and the flags reset, so stale values from a last link cannot
		// end the wait below early.
		disConnect();
		readCharacteristic = null;
		writeCharacteristic = null;
		gattConnected = false;
		notificationEnabled = false;
		characteristicNotFound = false;
		// param must be a String address.
		BluetoothDevice device = adapter.getRemoteDevice((String) param);
		bluetoothGatt = device.connectGatt(context, false, new BleGattCallback(this));
		long start = SystemClock.elapsedRealtime();
		// Stops when notifications are on, when the callback reports a missing characteristic, or
		// after 10 s.
		while (!notificationEnabled && !characteristicNotFound
				&& SystemClock.elapsedRealtime() - start <= CONNECT_TIMEOUT) {
			pause();
		}
		// A GATT link without notifications counts as failed and is torn down.
		deviceConnected = notificationEnabled;
		if (!deviceConnected) {
			disConnect();
		}
		return deviceConnected;
	}

	@Override
	public boolean disConnect() {
		// Cleared first, so transCommand and cancel refuse new work during teardown.
		deviceConnected = false;
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt == null) {
			return true;
		}
		gatt.disconnect();
		long start = SystemClock.elapsedRealtime();
		while (bluetoothGatt != null) {
			if (SystemClock.elapsedRealtime() - start > DISCONNECT_TIMEOUT) {
				gatt.close();
				bluetoothGatt = null;
				return false;
			}
			pause();
		}
		return true;
	}

	public boolean isConnected() {
		return deviceConnected;
	}

	/**
	 * Sends an abort message; the reader's stop frame is not waited for.
	 */
	@Override
	public boolean cancel() {
		// The 10-byte abort message fits in one piece.
		return deviceConnected && write(CCID.message(CCID.ABORT, null, 0), 3000);
	}

	@Override
	public int transCommand(byte[] sendBuf, int sendLen, byte[] recvBuf, long timeout) {
		if (!deviceConnected) {
			return NOT_CONNECTED;
		}
		// The reply state is reset before writing, so the callback fills it fresh for this
		// command.
		frameDataLength = 0;
		receivedLength = 0;
		responseData = null;
		receiveComplete = false;
		// Each piece may take up to the whole reply timeout to be confirmed.
		if (!write(CCID.message(CCID.XFR_BLOCK, sendBuf, sendLen), timeout)) {
			return NOT_CONNECTED;
		}
		long start = SystemClock.elapsedRealtime();
		// A wait frame puts the deadline off.
		while (!receiveComplete) {
			// For example, with timeout 1000, a write ending at 5000 and a wait frame at 5800, the
			// deadline moves from 6000 to 6800.
			if (SystemClock.elapsedRealtime() - Math.max(start, lastWaitFrameTime) > timeout) {
				return TIMEOUT;
			}
			pause();
		}
		byte[] response = responseData;
		// A reply marked complete without data gives 0.
		if (response == null) {
			return 0;
		}
		// A reply longer than recvBuf is cut to fit, and the copied length is returned.
		int length = Math.min(response.length, recvBuf.length);
		System.arraycopy(response, 0, recvBuf, 0, length);
		return length;
	}

	@Override
	public Object callMethod(Object[] params) {
		try {
			// params holds the method name, the target (a Class for static), the args and the
			// parameter types. Any failure gives null.
			return ReflectUtils.callMethod((String) params[0], params[1], (Object[]) params[2], (Class[]) params[3]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each piece waits for the write to be confirmed.
	 */
	private boolean write(byte[] message, long timeout) {
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt == null || writeCharacteristic == null) {
			return false;
		}
		// For example, a 25-byte message goes out as bytes 0–19, then 20–24.
		for (int at = 0; at < message.length; at += PACKET) {
			writing = true;
			writeCharacteristic.setValue(Arrays.copyOfRange(message, at, Math.min(at + PACKET, message.length)));
			if (!gatt.writeCharacteristic(writeCharacteristic)) {
				return false;
			}
			long start = SystemClock.elapsedRealtime();
			while (writing) {
				if (SystemClock.elapsedRealtime() - start > timeout) {
					return false;
				}
				pause();
			}
		}
		return true;
	}

	/**
	 * Shared by every wait loop. An interrupt restores the flag instead of throwing, so each loop
	 * still runs to its own condition or timeout.
	 */
	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
