/*
 * Runs onDownloadError(-5) on the manager's download callback in a separate thread, only if one is
 * registered.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus5ThreadY extends Thread {
	final BluetoothManager manager;

	DownloadErrorMinus5ThreadY(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null)
			manager.dlCallback.onDownloadError(-5);
	}
}
