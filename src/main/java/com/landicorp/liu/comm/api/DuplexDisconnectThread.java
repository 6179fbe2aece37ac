/*
 * When run, logs the disconnect with its duplex mode, then sends code 20, "Bluetooth channel
 * disconnected", through onError on the manager callback reached via the channel's owner, if set.
 */
package com.landicorp.liu.comm.api;

class DuplexDisconnectThread extends  Thread {

    final CtrlHandler channel;

    DuplexDisconnectThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
