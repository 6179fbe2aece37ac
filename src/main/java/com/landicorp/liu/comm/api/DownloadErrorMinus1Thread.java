/*
 * Sends download error -1 to the manager's download callback from a new thread; without a callback
 * nothing happens.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus1Thread extends Thread {
	final BluetoothManager manager;

	DownloadErrorMinus1Thread(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null)
			manager.dlCallback.onDownloadError(-1);
	}
}
