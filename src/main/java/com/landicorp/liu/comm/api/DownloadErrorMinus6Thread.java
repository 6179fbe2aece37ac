/*
 * Reports download error -6 on a separate thread, through dlCallback_temp rather than dlCallback,
 * and only when it is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus6Thread extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus6Thread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.dlCallback_temp!=null)
        {
            manager.dlCallback_temp.onDownloadError(-6);
        }

    }
}
