/*
 * When run, logs a master-slave-mode disconnect, then reports code 20, "Bluetooth channel
 * disconnected", through onError on the manager callback behind the channel's owner, if set.
 */
package com.landicorp.liu.comm.api;

class MasterSlaveDisconnectNotifyThread extends  Thread {

    final CtrlHandler channel;

    MasterSlaveDisconnectNotifyThread(CtrlHandler listener) {
        this.channel = listener;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
