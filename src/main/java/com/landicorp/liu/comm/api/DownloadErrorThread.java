/*
 * Reports download error -100 to the manager's dlCallback on a separate thread, doing nothing when
 * no callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorThread extends Thread {
    final BluetoothManager manager;

    DownloadErrorThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.dlCallback != null) {
            this.manager.dlCallback.onDownloadError(-100);
        }


    }
}
