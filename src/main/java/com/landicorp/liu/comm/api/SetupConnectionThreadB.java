/*
 * Cancels the manager's setup-connection thread and only then opens mSetupThreadCancelCondition,
 * releasing a thread that waits on it.
 */
package com.landicorp.liu.comm.api;

class SetupConnectionThreadB extends Thread {

    final BluetoothManager manager;

    SetupConnectionThreadB(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.mSetupConnectionThread.cancel();

        manager.mSetupThreadCancelCondition.open();
    }

}
