/*
 * Ends a BluetoothManager progress sequence on a new thread, in a fixed order: post the message,
 * report 100 percent, then call onComplete with 0 and a CommParameter that wraps
 * mBluetoothCommParam as a Bluetooth parameter. mCpCallback is used without a null check.
 */
package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

class CompleteWithParamThread extends Thread {
    final BluetoothManager manager;
    private final String message;

    CompleteWithParamThread(BluetoothManager outer, String msg) {
        manager = outer;
        message = msg;
    }

    public void run() {
        manager.mCpCallback.onInformation(message);
        manager.mCpCallback.onProgress(100.0);
        CommParameter param = new CommParameter(manager.mBluetoothCommParam, CommParameter.CommParamType.TYPE_BLUETOOTH);
        manager.mCpCallback.onComplete(0, param);
    }
}
