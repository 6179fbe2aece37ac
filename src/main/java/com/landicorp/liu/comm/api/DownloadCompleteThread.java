/*
 * Calls onDownloadComplete on the manager's download callback on a separate thread, when one is
 * registered.
 */
package com.landicorp.liu.comm.api;

class DownloadCompleteThread extends Thread {
	final BluetoothManager manager;

	DownloadCompleteThread(BluetoothManager bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		if (manager.dlCallback != null){
			manager.dlCallback.onDownloadComplete();
		}
	}
}
