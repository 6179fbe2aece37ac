/*
 * On an adapter state broadcast of STATE_ON, sets the util's success flag and opens its condition.
 * Any other state is ignored, including a missing extra, which reads as ERROR.
 */
package com.landicorp.mpos.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Wakes BluetoothSearchUtil's wait for the adapter once it reports being switched on. */
class BluezStateReceiver extends BroadcastReceiver {
    private final BluetoothSearchUtil util;

    BluezStateReceiver(BluetoothSearchUtil util) {
        this.util = util;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            // Set before the condition opens, so a woken waiter already sees success.
            util.sOpenBluetoothSuccess = true;
            util.sOpenBluetoothCondition.open();
        }
    }
}
