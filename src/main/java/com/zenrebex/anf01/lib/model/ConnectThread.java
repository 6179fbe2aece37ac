package com.zenrebex.anf01.lib.model;

import android.os.SystemClock;

import com.zenrebex.anf01.lib.util.AFCharUtils;

/**
 * Connects to one address off the caller's thread, up to three tries 3 s apart, and tells the
 * listener: 1 and the device when connected, 0 when every try failed.
 */
class ConnectThread implements Runnable {
    private final BlueManager manager;
    private final String address;

    ConnectThread(BlueManager manager, String address) {
        this.manager = manager;
        this.address = address;
    }

    @Override
    public void run() {
        // The check runs before each try, so a link that is already up skips straight to reporting
        // 1.
        for (int i = 0; i < 3 && !manager.connectDevice.isDeviceConnected(); i++) {
            if (i > 0) {
                // There is no wait before the first try: three tries give at most two 3 s pauses
                // plus the connect timeouts.
                SystemClock.sleep(3000L);
            }
            manager.connectDevice.connectDevice(address, BlueManager.mContext, BlueManager.connectOutTime);
        }
        // Read again after the loop, so a link that came up on the last try still counts as
        // connected.
        manager.isConnected = manager.connectDevice.isDeviceConnected();
        AFCharUtils.showLogD("BlueManager", address + " connected: " + manager.isConnected);
        if (manager.isConnected) {
            manager.conDevice = manager.connectDevice.getConnDevice();
            manager.blueStateListener.conDeviceState(1, manager.conDevice);
        } else {
            manager.blueStateListener.conDeviceState(0, null);
        }
    }
}
