/*
 * When run, reports download error -6 to the manager's dlCallback_temp, not dlCallback, and does
 * nothing if it is null.
 */
package com.landicorp.liu.comm.api;

class DownloadTempErrorMinus6Notifier extends Thread {

    final BluetoothManager manager;

    DownloadTempErrorMinus6Notifier(BluetoothManager manager){
        this.manager = manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback_temp) {
            manager.dlCallback_temp.onDownloadError(-6);
        }
    }
}
