/*
 * When run, logs that reopening in master-slave mode failed and reports it as code 20, the
 * disconnect error, to the manager callback behind the channel's owner.
 */
package com.landicorp.liu.comm.api;

class MasterSlaveReopenFailThread  extends Thread {

    final CtrlHandler channel;

    MasterSlaveReopenFailThread(CtrlHandler listener) {
        this.channel = listener;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
