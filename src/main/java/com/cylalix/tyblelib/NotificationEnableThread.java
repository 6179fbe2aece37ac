package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Writes the notification switch off the GATT callback thread, which must stay free to deliver
 * the answer; up to three tries, each waited for up to a second.
 */
class NotificationEnableThread extends Thread {
	private final BleGattCallback callback;
	private final BluetoothGattDescriptor descriptor;

	NotificationEnableThread(BleGattCallback callback, BluetoothGattDescriptor descriptor) {
		this.callback = callback;
		this.descriptor = descriptor;
	}

	@Override
	public void run() {
		DeviceBLEApi api = callback.api;
		try {
			// Stops as soon as notificationEnabled is set, after at most three writes.
			for (int attempt = 0; attempt < 3 && !api.notificationEnabled; attempt++) {
				BluetoothGatt gatt = api.bluetoothGatt;
				api.descriptorWriting = true;
				// A write that is refused or impossible clears the flag, so the wait is skipped
				// and the next try follows at once.
				if (gatt == null || !gatt.writeDescriptor(descriptor)) {
					api.descriptorWriting = false;
				}
				// 100 × 10 ms gives up to one second for the descriptor write to be answered.
				for (int wait = 0; wait < 100 && api.descriptorWriting; wait++) {
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
