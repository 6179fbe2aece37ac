/*
 * Posts a single information message to the manager's mCpCallback from a new thread; unlike the
 * error threads, it uses the callback without a null check.
 */
package com.landicorp.liu.comm.api;

class InformationThread extends Thread {
    final BluetoothManager manager;
    private final String message;

    InformationThread(BluetoothManager outer, String msg) {
        manager = outer;
        message = msg;
    }

    public void run() {
        manager.mCpCallback.onInformation(message);
    }
}
