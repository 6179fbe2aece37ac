/*
 * Cancels the manager's setup-connection thread, then opens mSetupThreadCancelCondition, so a
 * thread waiting on that condition resumes only after cancel() returns.
 */
package com.landicorp.liu.comm.api;

class SetupConnectionNoAckThreadE extends Thread {

    final BluetoothManager_noAck noAckManager;

    SetupConnectionNoAckThreadE(BluetoothManager_noAck noAckManager) {
        this.noAckManager = noAckManager;
    }

    @Override
    public void run() {
        noAckManager.mSetupConnectionThread.cancel();

        noAckManager.mSetupThreadCancelCondition.open();
    }

}
