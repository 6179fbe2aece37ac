/*
 * When run, reports download error -2 to the manager's dlCallback, and does nothing if that
 * callback is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus2Notifier extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus2Notifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-2);
        }
    }
}
