/*
 * Posts the message to the no-ack manager's mCpCallback and then completes with -3 and a null
 * parameter, both on a new thread and in that order.
 */
package com.landicorp.liu.comm.api;

class NoAckCompleteThread extends Thread {
    final BluetoothManager_noAck noAckManager;
    private final String message;

    NoAckCompleteThread(BluetoothManager_noAck outer, String msg) {
        noAckManager = outer;
        message = msg;
    }

    public void run() {
        noAckManager.mCpCallback.onInformation(message);
        noAckManager.mCpCallback.onComplete(-3, null);
    }
}
