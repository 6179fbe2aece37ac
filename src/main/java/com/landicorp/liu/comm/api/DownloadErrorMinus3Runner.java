/*
 * When run, passes download error -3 to the manager's dlCallback, skipping the call when no
 * callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus3Runner extends  Thread {

    final BluetoothManager manager;

    DownloadErrorMinus3Runner(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-3);
        }
    }
}
