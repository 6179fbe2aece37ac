/*
 * When run, logs that reopening the duplex connection failed, then reports it as code 20,
 * "Bluetooth channel disconnected", to the manager callback behind the channel's owner, if any.
 */
package com.landicorp.liu.comm.api;

class DuplexReopenFailNotifyThread extends Thread {

    final CtrlHandler channel;

    DuplexReopenFailNotifyThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
