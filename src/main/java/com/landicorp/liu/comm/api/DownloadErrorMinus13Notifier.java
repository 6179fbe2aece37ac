/*
 * When run, reports download error -13 to the manager's dlCallback, and does nothing if that
 * callback is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus13Notifier extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus13Notifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-13);
        }
    }
}
