/*
 * Cancels the raw manager's setup-connection thread on a new thread, then opens
 * mSetupThreadCancelCondition only after cancel has returned, so waiters resume after
 * cancellation.
 */
package com.landicorp.liu.comm.api;

class RawSetupCancelThread extends Thread {
    final BluetoothManager_raw rawManager;

    RawSetupCancelThread(BluetoothManager_raw outer) {
        rawManager = outer;
    }

    public void run() {
        rawManager.mSetupConnectionThread.cancel();
        rawManager.mSetupThreadCancelCondition.open();
    }
}
