/*
 * Treats an exchange still in progress when the timer fires as timed out: it flushes the send path
 * and calls the manager's onTimeout.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.TimerTask;

class LeCommTimeoutTask extends TimerTask {

    final LEBluetoothManager leManager;

    LeCommTimeoutTask(LEBluetoothManager leManager) {
        this.leManager = leManager;
    }

    @Override
    public void run() {
        synchronized (leManager) {
            // Acts only in master-slave mode while sending or receiving; in any other mode or
            // state the firing is ignored.
            if ((LEBluetoothManager.CommunicationState.STATE_RECVING == leManager.mCommState || LEBluetoothManager.CommunicationState.STATE_SENDING == leManager.mCommState) && CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE == leManager.mCommMode ) {
                leManager.flushForSend();
                Log.e("LEBluetoothManager","[XXX] onTimeout...");
                leManager.onTimeout();
            }
        }
    }
}
