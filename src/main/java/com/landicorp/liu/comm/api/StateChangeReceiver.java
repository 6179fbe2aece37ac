/*
 * Listens for Bluetooth adapter state-change broadcasts. When the adapter reports state 12, logged
 * as STATE_ON, it sets the manager's sOpenBluetoothSuccess flag and opens sOpenBluetoothCondition
 * to signal that the adapter is on. States 10, 11 and 13 are only logged by name; broadcasts with
 * other actions do nothing.
 */
package com.landicorp.liu.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateChangeReceiver extends BroadcastReceiver {
    final BluetoothManager manager;

    StateChangeReceiver(BluetoothManager bluetoothManager) {
        this.manager = bluetoothManager;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String str = null;
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // With Integer.MIN_VALUE as the default, a broadcast without the state extra matches
            // no branch and returns without logging.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            if (state == 10) {
                str = "STATE_OFF";
            } else if (state == 11) {
                str = "STATE_TURNING_ON";
            } else if (state == 12) {
                BluetoothLog.e("BluetoothCommManager","STATE_ON" );
                this.manager.sOpenBluetoothSuccess = true;
                this.manager.sOpenBluetoothCondition.open();
                return;
            } else if (state == 13) {
                str = "STATE_TURNING_OFF";
            } else {
                return;
            }
            BluetoothLog.e("BluetoothCommManager", str);
        }
    }
}
