/*
 * When run, passes download error -2 to the manager's dlCallback, skipping the call when no
 * callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus2Task  extends  Thread {

    final BluetoothManager manager;

    DownloadErrorMinus2Task(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback) {
            manager.dlCallback.onDownloadError(-2);
        }
    }
}
