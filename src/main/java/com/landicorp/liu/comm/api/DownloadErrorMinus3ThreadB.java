/*
 * Reports download error -3 to the manager's dlCallback on a separate thread, skipping the call
 * when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus3ThreadB extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus3ThreadB(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.dlCallback!=null)
        {
            manager.dlCallback.onDownloadError(-3);
        }

    }
}
