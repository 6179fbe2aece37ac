package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Ends a scan when its time is up and hands the devices found to the listener.
 */
class ConnectThread extends TimerTask {

    private final JHLSwiperController controller;

    ConnectThread(JHLSwiperController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stopScanBT();
        if (JHLSwiperController.mCallBackData != null) {
            JHLSwiperController.mCallBackData.onDeviceFound(
                    new ArrayList<BluetoothIBridgeDevice>(JHLSwiperController.mDevices));
        }
    }
}
