/*
 * Reports download error -100 to the manager's dlCallback on a separate thread, skipping the call
 * when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus100Thread2 extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus100Thread2(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.dlCallback!=null)
        {
            manager.dlCallback.onDownloadError(-100);
        }

    }
}
