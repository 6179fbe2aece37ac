/*
 * Cancels the raw manager's setup-connection thread, then opens mSetupThreadCancelCondition to
 * signal that the cancel call has returned.
 */
package com.landicorp.liu.comm.api;

class RawSetupConnectionThread extends Thread {

	final BluetoothManager_raw manager;

	RawSetupConnectionThread(BluetoothManager_raw bluetoothManager) {
		manager = bluetoothManager;
	}

	@Override
	public void run() {
		manager.mSetupConnectionThread.cancel();
        manager.mSetupThreadCancelCondition.open();
	}
}
