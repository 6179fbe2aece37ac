/*
 * Reports download error -7 on a separate thread, through dlCallback_temp rather than dlCallback,
 * and only when it is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus7Thread extends Thread {

    final BluetoothManager manager;

    DownloadErrorMinus7Thread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.dlCallback_temp!=null)
        {
            manager.dlCallback_temp.onDownloadError(-7);
        }

    }
}
