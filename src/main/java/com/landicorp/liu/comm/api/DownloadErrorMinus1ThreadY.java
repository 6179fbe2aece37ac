/*
 * Runs onDownloadError(-1) on the manager's download callback in its own thread, only if a
 * callback is registered.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus1ThreadY extends Thread {
	final BluetoothManager manager;

	DownloadErrorMinus1ThreadY(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null)
			manager.dlCallback.onDownloadError(-1);
	}
}
