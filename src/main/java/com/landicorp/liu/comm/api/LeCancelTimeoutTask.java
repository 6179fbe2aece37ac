/*
 * Ends a cancel that is still pending when the timer fires. If the manager is not in duplex mode
 * and is still in STATE_CANCELING, it flushes the send path and reports error 13.
 */
package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.TimerTask;

class LeCancelTimeoutTask extends TimerTask {

    final LEBluetoothManager leManager;

    LeCancelTimeoutTask(LEBluetoothManager leManager) {
        this.leManager = leManager;
    }

    @Override
    public void run() {
        // Locking the manager keeps the check and flush from interleaving with other code
        // synchronized on it; a cancel that already finished has changed the state, so the run
        // does nothing.
        synchronized (leManager) {
            if ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX != leManager.mCommMode) && (LEBluetoothManager.CommunicationState.STATE_CANCELING == leManager.mCommState)) {
                leManager.flushForSend();
                if (null != leManager.mCallBackHandler) {
                    leManager.onError(13, "cancel failure.");
                }
            }
        }
    }
}
