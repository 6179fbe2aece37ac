/*
 * Logs the failed master-slave reconnect, then reports error 20, "Bluetooth channel disconnected",
 * to the outer manager's mCallback on a separate thread when one is set.
 */
package com.landicorp.liu.comm.api;

class ReconnectFailedNotifier extends Thread {

    final CtrlHandler holder;

    ReconnectFailedNotifier(CtrlHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");

        if (holder.owner.outer.mCallback != null)
            holder.owner.outer.mCallback.onError(20, "Bluetooth channel disconnected");
    }
}
