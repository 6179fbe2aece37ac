/*
 * When run, reports download error -100 to the manager's dlCallback, and does nothing if that
 * callback is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus100Notifier extends Thread {
    final BluetoothManager manager;

    DownloadErrorMinus100Notifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-100);
        }
    }
}
