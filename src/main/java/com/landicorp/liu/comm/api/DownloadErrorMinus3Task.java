/*
 * When run, reports download error -3 to the owning manager's dlCallback, and does nothing when it
 * is null.
 */
package com.landicorp.liu.comm.api;

class  DownloadErrorMinus3Task  extends Thread {

    final BluetoothManager owner;

    DownloadErrorMinus3Task(BluetoothManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (null != owner.dlCallback) {
            owner.dlCallback.onDownloadError(-3);
        }
    }
}
