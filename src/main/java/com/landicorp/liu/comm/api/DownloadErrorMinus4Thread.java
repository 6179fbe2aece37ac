/*
 * Reports download error -4 to the manager's download callback on a separate thread, so the caller
 * does not run the callback itself; a null callback is skipped.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus4Thread extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus4Thread(BluetoothManager bluetoothManager) {
        this.manager = bluetoothManager;
    }

    @Override
    public void run() {
        if (this.manager.dlCallback != null) {
            this.manager.dlCallback.onDownloadError(-4);
        }
    }
}
