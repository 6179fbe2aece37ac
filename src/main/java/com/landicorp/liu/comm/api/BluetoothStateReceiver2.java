/*
 * Wakes a thread waiting on the manager's mBTSwitchLock when the Bluetooth adapter reports a
 * settled power state. Each ACTION_STATE_CHANGED broadcast is read for its new state. STATE_ON,
 * STATE_OFF and any unlisted value call notify on the lock; the unlisted values include the ERROR
 * default used when the extra is absent. The two transitional states do nothing, so the waiter
 * keeps waiting.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothStateReceiver2 extends BroadcastReceiver {

    final LEBluetoothManager leManager;

    BluetoothStateReceiver2(LEBluetoothManager leManager) {
        this.leManager = leManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // notify may only be called while holding the lock's monitor, so the switch runs
            // inside this block; notify wakes a single waiting thread.
            synchronized (leManager.mBTSwitchLock) {
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:

                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("LEBluetoothManager", "BT STATE_OFF");
                        leManager.mBTSwitchLock.notify();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("LEBluetoothManager", "BT STATE_ON");
                        leManager.mBTSwitchLock.notify();
                        break;
                    default:
                        Log.e("LEBluetoothManager", "[XXX]mBluetoothStatusReceiver: default error :" + state);
                        leManager.mBTSwitchLock.notify();
                        break;
                }
            }
        }
    }
}
