/*
 * Reports download error -12 to the manager's dlCallback on a new thread, and does nothing when
 * that callback is null.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus12Thread extends Thread {
    final BluetoothManager manager;

    DownloadErrorMinus12Thread(BluetoothManager outer) {
        manager = outer;
    }

    public void run() {
        if (manager.dlCallback != null) {
            manager.dlCallback.onDownloadError(-12);
        }
    }
}
