/*
 * Delivers download error -100 to the manager's dlCallback from a new thread; a null dlCallback
 * means nothing happens.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus100ManagerThread extends Thread {
    final BluetoothManager manager;

    DownloadErrorMinus100ManagerThread(BluetoothManager outer) {
        manager = outer;
    }

    public void run() {
        if (manager.dlCallback != null) {
            manager.dlCallback.onDownloadError(-100);
        }
    }
}
