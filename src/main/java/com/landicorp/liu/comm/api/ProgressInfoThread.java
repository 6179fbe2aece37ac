/*
 * Posts a message and a percentage to the manager's mCpCallback on a new thread; the percentage is
 * mCpCallbackProgress over mCpCallbackSum times 100, so 3 of 12 gives 25.0.
 */
package com.landicorp.liu.comm.api;

class ProgressInfoThread extends Thread {
    final BluetoothManager manager;
    private final String message;

    ProgressInfoThread(BluetoothManager outer, String msg) {
        manager = outer;
        message = msg;
    }

    public void run() {
        manager.mCpCallback.onInformation(message);
        // Multiplying by 100.0 first forces floating-point division, so integer counts are not
        // truncated; a zero sum yields Infinity or NaN rather than an exception.
        double progress = manager.mCpCallbackProgress * 100.0 / manager.mCpCallbackSum;
        manager.mCpCallback.onProgress(progress);
    }
}
