/*
 * Reports download error -18 to the manager's download callback on a separate thread, and does
 * nothing when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadError18Thread extends Thread {
    final BluetoothManager manager;

    DownloadError18Thread(BluetoothManager bluetoothManager) {
        super();
        this.manager = bluetoothManager;
    }

    @Override
    public void run() {
        if (this.manager.dlCallback != null) {
            this.manager.dlCallback.onDownloadError(-18);
        }
    }
}
