/*
 * When run, cancels the manager's setup connection thread, then opens its cancel condition, so the
 * condition is opened only after cancel returns.
 */
package com.landicorp.liu.comm.api;

class SetupCancelThread2 extends Thread {

    final BluetoothManager manager;

    SetupCancelThread2(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.mSetupConnectionThread.cancel();
        manager.mSetupThreadCancelCondition.open();
    }
}
