/*
 * Reports download error -7 to the no-ack manager's dlCallback_temp on a new thread, and skips the
 * call when that callback is null.
 */
package com.landicorp.liu.comm.api;

class NoAckDownloadErrorMinus7Thread extends Thread {
    final BluetoothManager_noAck noAckManager;

    NoAckDownloadErrorMinus7Thread(BluetoothManager_noAck outer) {
        noAckManager = outer;
    }

    public void run() {
        if (noAckManager.dlCallback_temp != null) {
            noAckManager.dlCallback_temp.onDownloadError(-7);
        }
    }
}
