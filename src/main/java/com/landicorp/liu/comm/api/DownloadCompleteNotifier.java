/*
 * Calls onDownloadComplete on the manager's dlCallback from a separate thread, doing nothing when
 * no download callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadCompleteNotifier extends Thread {

    final BluetoothManager manager;

    DownloadCompleteNotifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if(manager.dlCallback!=null)
        {
            manager.dlCallback.onDownloadComplete();
        }

    }

}
