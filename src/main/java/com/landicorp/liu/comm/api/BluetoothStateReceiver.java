/*
 * Logs Bluetooth adapter power-state broadcasts for BluetoothManager_noAck, and on STATE_ON marks
 * Bluetooth as opened and releases the manager's open-wait condition.
 */
package com.landicorp.liu.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Manager whose open flag and condition are updated when the adapter reports it is on.
     */
    final BluetoothManager_noAck manager;

    BluetoothStateReceiver(BluetoothManager_noAck manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // Integer.MIN_VALUE is the default when the extra is missing; it matches no case and
            // falls to the default branch.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648);
            String stateName;
            switch (state) {
                case 10:
                    stateName = "STATE_OFF";
                    break;
                case 11:
                    stateName = "STATE_TURNING_ON";
                    break;
                case 12:
                    // Adapter is on: release whoever waits for Bluetooth to be enabled
                    BluetoothLog.e("BluetoothCommManager_noAck", "STATE_ON");
                    // The flag is set before the condition opens, so a thread woken by open()
                    // already sees success as true.
                    this.manager.sOpenBluetoothSuccess = true;
                    this.manager.sOpenBluetoothCondition.open();
                    return;
                case 13:
                    stateName = "STATE_TURNING_OFF";
                    break;
                // Unrecognised state values return without logging.
                default:
                    return;
            }

            BluetoothLog.e("BluetoothCommManager_noAck", stateName);
        }

    }
}
