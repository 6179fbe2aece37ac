/*
 * Carries one Bluetooth device found during discovery from the scan receiver to the delegate's
 * onScannerResult, run on the main thread through the handler.
 */
package com.mf.mpos.pos;

import android.bluetooth.BluetoothDevice;

class ScanResultTask implements Runnable {
    final MFPosManager.BluetoothScanReceiver receiver;
    final BluetoothDevice device;
    ScanResultTask(MFPosManager.BluetoothScanReceiver receiver_,
                   BluetoothDevice device_){
        receiver=receiver_;
        device=device_;
    }
    @Override
    public void run() {
        receiver.manager.mlistener.onScannerResult(device);
    }
}
