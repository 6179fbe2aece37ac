/*
 * Drives a BluetoothSearchUtil's search from discovery broadcasts and holds no state of its own.
 * It writes the util's search state and device map and calls its listener and stopDiscovery
 * directly, so the listener must be set before discovery starts.
 */
package com.landicorp.mpos.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows a BluetoothSearchUtil discovery: marks it started, reports each device found once per
 * search, and ends the search when discovery finishes.
 */
class DeviceFoundReceiver extends BroadcastReceiver {
    private final BluetoothSearchUtil util;

    DeviceFoundReceiver(BluetoothSearchUtil util) {
        this.util = util;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            util.sSearchState = BluetoothSearchUtil.BluezSearchDeviceState.START;
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device already in the map is skipped, as is any device while the map is null, so
            // repeated ACTION_FOUND broadcasts report each address once.
            if (device != null && util.sBtDevMap != null && !util.sBtDevMap.containsKey(device.getAddress())) {
                util.sBtDevMap.put(device.getAddress(), device.getName());
                util.sDeviceSearchListener.discoverOneDevice(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            util.stopDiscovery();
        }
    }
}
