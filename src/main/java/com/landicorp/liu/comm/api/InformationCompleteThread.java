/*
 * Sends an information string and then completion code -3 with no parameter to the manager's
 * mCpCallback on a separate thread, in that order.
 */
package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

class InformationCompleteThread extends Thread {
    final BluetoothManager manager;
    final private String information;

    InformationCompleteThread(BluetoothManager manager, String information) {
        this.manager = manager;
        this.information = information;
    }

    @Override
    public void run() {
        this.manager.mCpCallback.onInformation(this.information);
        this.manager.mCpCallback.onComplete(-3, (CommParameter) null);
    }
}
