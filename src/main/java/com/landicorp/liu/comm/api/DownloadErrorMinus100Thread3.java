/*
 * Reports download error -100 through the manager's download callback on its own thread, skipping
 * a null callback.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus100Thread3 extends Thread {
	final BluetoothManager manager;

	DownloadErrorMinus100Thread3(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null)
			manager.dlCallback.onDownloadError(-100);
	}
}
