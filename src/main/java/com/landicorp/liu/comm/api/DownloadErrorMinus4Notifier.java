/*
 * When run, reports download error -4 to the manager's dlCallback, and does nothing if that
 * callback is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus4Notifier extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus4Notifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-4);
        }
    }
}
