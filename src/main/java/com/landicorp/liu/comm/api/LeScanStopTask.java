/*
 * Stops an active BLE scan and, when notifyOnComplete is set, tells the weakly held search
 * listener that discovery is complete.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.landicorp.robert.comm.api.CommunicationManagerBase;

class LeScanStopTask implements Runnable {

    final LEBluetoothManager leManager;
    private final boolean notifyOnComplete;


    LeScanStopTask(LEBluetoothManager leManager, boolean notifyOnComplete) {
        this.leManager = leManager;
        this.notifyOnComplete = notifyOnComplete;
    }

    @Override
    public void run() {

        // mIsSearching makes a second run a no-op, so discoverComplete is reported at most once
        // for each scan that sets the flag.
        if (leManager.mIsSearching) {
            BluetoothAdapter bluetoothAdapter = LEBluetoothManager.mBluetoothAdapter;
            if (null != bluetoothAdapter) {
                // The scan is stopped with the same callback object the manager registered; the
                // flag is cleared even when the static adapter is null.
                bluetoothAdapter.stopLeScan(leManager.mLeScanCallback);
            }
            leManager.mIsSearching = false;
            if (notifyOnComplete) {
                CommunicationManagerBase.DeviceSearchListener deviceSearchListener = leManager.mWeakRefDeviceSearchLsn.get();
                if (null != deviceSearchListener) {
                    Log.d("LEBluetoothManager", "discoverComplete callback");
                    deviceSearchListener.discoverComplete();
                }
            }
        }
    }

}
