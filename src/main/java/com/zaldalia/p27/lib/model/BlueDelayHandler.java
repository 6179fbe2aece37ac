/*
 * Stops a discovery that is still running when a message with what 1 arrives, ending the scan
 * after whatever delay its sender chose.
 */
package com.zaldalia.p27.lib.model;

import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.util.DCCharUtils;

class BlueDelayHandler extends Handler {
    final BlueManager manager;

    BlueDelayHandler(BlueManager manager) {
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            DCCharUtils.showLogD("BlueManager", "receive delay msg");
            // The check means a scan that has already ended is not stopped a second time.
            if (this.manager.bluetoothAdapter.isDiscovering()) {
                this.manager.stopDiscovery();
            }
        }
    }
}
