/*
 * Cancels the manager's setup-connection thread on a new thread, then opens
 * mSetupThreadCancelCondition, so waiters resume only after cancel returns.
 */
package com.landicorp.liu.comm.api;

class SetupCancelThread extends Thread {
    final BluetoothManager manager;

    SetupCancelThread(BluetoothManager outer) {
        manager = outer;
    }

    public void run() {
        manager.mSetupConnectionThread.cancel();
        manager.mSetupThreadCancelCondition.open();
    }
}
