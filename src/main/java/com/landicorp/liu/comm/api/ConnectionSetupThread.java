/*
 * Cancels the manager's connection-setup thread, then opens mSetupThreadCancelCondition so a
 * thread blocked on it resumes only after cancel() returned.
 */
package com.landicorp.liu.comm.api;

class ConnectionSetupThread extends Thread {
    final BluetoothManager manager;

    ConnectionSetupThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.mSetupConnectionThread.cancel();
        this.manager.mSetupThreadCancelCondition.open();
    }
}
