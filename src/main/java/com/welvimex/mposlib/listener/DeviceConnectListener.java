package com.welvimex.mposlib.listener;

/**
 * Events of the Bluetooth link that ConnectionManager reports.
 */
public interface DeviceConnectListener {
    void onBluetoothBonding();

    /**
     * @param flag true when the link is up, false when connecting failed
     */
    void onConnectedDevice(boolean flag);

    /**
     * This reports a link that was up and has gone down; onConnectedDevice(false) covers a connect
     * that failed.
     */
    void onDisconnectedDevice();
}
