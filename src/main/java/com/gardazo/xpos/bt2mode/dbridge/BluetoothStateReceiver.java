/*
 * Turns Android Bluetooth broadcasts into calls on a BluetoothSearchManager. Discovery results and
 * the end of discovery are forwarded as numbered events. Adapter on/off changes set the manager's
 * bluetoothEnabled flag and notify its stateListener. Bond changes make the registry's record for
 * that device refresh its bond state.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Shared with the caller; this receiver writes the manager's bluetoothEnabled flag and calls
     * its listener directly, not through a method.
     */
    final BluetoothSearchManager searchManager;

    BluetoothStateReceiver(BluetoothSearchManager btsManager) {
        this.searchManager = btsManager;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Optional "exception" string passed along with every forwarded event; it stays null when
        // the intent carries no extras bundle.
        String exceptionCode;
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            exceptionCode = extras.getString("exception");
        } else {
            exceptionCode = null;
        }
        // Event 8: a device was found during discovery
        if (action.equals("android.bluetooth.device.action.FOUND")) {
            BluetoothDeviceInfo deviceInfo = DeviceRegistry.getInstance().getDeviceInfo((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"));
            this.searchManager.notifyEvent(8, deviceInfo, exceptionCode);
        }
        // Event 16: discovery has finished
        if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
            this.searchManager.notifyEvent(16, null, exceptionCode);
        }
        // The extra is read once per comparison; any state other than on or off changes nothing.
        if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // 12 = adapter turned on
            if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 12) {
                BluetoothSearchManager btsManager = this.searchManager;
                btsManager.bluetoothEnabled = true;
                // The flag is updated even when no listener is registered, so later reads of
                // bluetoothEnabled stay correct.
                if (btsManager.stateListener != null) {
                    btsManager.stateListener.onBluetoothOn();
                }
            }
            // 10 = adapter turned off
            if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                BluetoothSearchManager btsManager2 = this.searchManager;
                btsManager2.bluetoothEnabled = false;
                if (btsManager2.stateListener != null) {
                    btsManager2.stateListener.onBluetoothOff();
                }
            }
        }
        if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            BluetoothDeviceInfo deviceInfo2 = DeviceRegistry.getInstance().getDeviceInfo((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"));
            // A device the registry returns null for is ignored rather than refreshed.
            if (deviceInfo2 != null) {
                deviceInfo2.refreshBondState();
            }
        }
    }
}
