/*
 * Reports download progress on a separate thread, with the fields read when run executes rather
 * than at construction.
 */
package com.landicorp.liu.comm.api;

class DownloadProgressThread extends Thread {
    final BluetoothManager manager;

    DownloadProgressThread(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.dlCallback != null) {
            int current = this.manager.tempValue1;
            int total = this.manager.tempValue2;
            // Current is shifted to count from one: tempValue1 0 with tempValue2 10 reports (1,
            // 10).
            this.manager.dlCallback.onDownloadProgress(current + 1, total);
        }


    }
}
