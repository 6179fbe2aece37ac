/*
 * Cancels the manager's setup-connection thread and then opens the manager's cancel condition, so
 * the open happens only after cancel() has returned.
 */
package com.landicorp.liu.comm.api;

class SetupCancelThread3 extends Thread {
    final BluetoothManager_raw manager;

    SetupCancelThread3(BluetoothManager_raw bluetoothManager_raw) {
        super();
        this.manager = bluetoothManager_raw;
    }

    @Override
    public void run() {
        this.manager.mSetupConnectionThread.cancel();
        this.manager.mSetupThreadCancelCondition.open();
    }
}
