/*
 * Reports download error -5 through the manager's download callback on a new thread, skipping a
 * null callback.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus5Thread2 extends Thread {
	final BluetoothManager manager;

	DownloadErrorMinus5Thread2(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null)
			manager.dlCallback.onDownloadError(-5);
	}
}
