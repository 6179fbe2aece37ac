/*
 * When run, sends error -6 to dlCallback_temp rather than dlCallback on the manager, provided it
 * is not null.
 */
package com.landicorp.liu.comm.api;

class DownloadTempErrorMinus6Thread extends Thread {

    final BluetoothManager manager;

    DownloadTempErrorMinus6Thread(BluetoothManager manager) {
        this.manager= manager;
    }

    @Override
    public void run() {
        if (null != manager.dlCallback_temp) {
            manager.dlCallback_temp.onDownloadError(-6);
        }
    }
}
