/*
 * Reports download error -7 to the manager's dlCallback_temp on a separate thread, skipping it
 * when that callback is null.
 */
package com.landicorp.liu.comm.api;

class NoAckDownloadErrorReplyThread extends Thread {
    final BluetoothManager_noAck manager;

    NoAckDownloadErrorReplyThread(BluetoothManager_noAck manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.dlCallback_temp != null) {
            this.manager.dlCallback_temp.onDownloadError(-7);
        }


    }
}
