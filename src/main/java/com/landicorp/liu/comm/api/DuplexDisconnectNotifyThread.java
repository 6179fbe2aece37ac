/*
 * When run, logs a duplex-mode disconnect, then reports code 20, "Bluetooth channel disconnected",
 * to the manager callback behind the channel's owner. The log is written even without a callback.
 */
package com.landicorp.liu.comm.api;

class DuplexDisconnectNotifyThread extends Thread {

    final CtrlHandler channel;

    DuplexDisconnectNotifyThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
