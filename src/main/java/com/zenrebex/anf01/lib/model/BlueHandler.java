package com.zenrebex.anf01.lib.model;

import android.os.Handler;
import android.os.Message;

import com.zenrebex.anf01.lib.util.AFCharUtils;

/**
 * Ends a scan when its time is up: startDiscovery posts STOP_BTH_DISCOVERY (1) with the scan time.
 */
class BlueHandler extends Handler {
    private final BlueManager manager;

    BlueHandler(BlueManager manager) {
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored. stopDiscovery also runs on ACTION_DISCOVERY_FINISHED,
        // so one scan can stop twice.
        if (msg.what == 1) {
            AFCharUtils.showLogD("BlueManager", "scan time is up");
            manager.stopDiscovery();
        }
    }
}
