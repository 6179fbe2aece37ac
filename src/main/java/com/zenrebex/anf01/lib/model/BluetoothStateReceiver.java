package com.zenrebex.anf01.lib.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.zenrebex.anf01.lib.util.AFCharUtils;

/**
 * BlueManager's Bluetooth broadcasts: a device found in a scan is listed (when it offers one of
 * the filter's UUIDs, if a filter is set) and reported with state 1; the end of discovery ends
 * the scan; a lost link or the adapter turning off reports the connected device with state 2.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    private final BlueManager manager;

    BluetoothStateReceiver(BlueManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AFCharUtils.showLogD("BlueManager", "onReceive::" + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || manager.ifAddressExist(device.getAddress()) || !matchesFilter(device)) {
                return;
            }
            String name = device.getName();
            AFBleDevice found = new AFBleDevice(name == null ? device.getAddress() : name, device.getAddress(),
                    "" + intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            manager.devices.add(found);
            manager.blueStateListener.scanDeviceState(1, found);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            manager.stopDiscovery();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && manager.conDevice != null
                && manager.conDevice.getAddress().equalsIgnoreCase(
                        intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).getAddress())
                || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
            // only the connected reader's ACL broadcast counts; reported once: the ACL broadcast that
            // follows the adapter turning off finds the link down
            if (manager.isConnected) {
                manager.isConnected = false;
                manager.blueStateListener.conDeviceState(2, manager.conDevice);
            }
        }
    }

    private boolean matchesFilter(BluetoothDevice device) {
        if (manager.uuidList == null) {
            return true;
        }
        ParcelUuid[] uuids = device.getUuids();
        for (int i = 0; uuids != null && i < uuids.length; i++) {
            for (String uuid : manager.uuidList) {
                if (uuid.equalsIgnoreCase(uuids[i].toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
