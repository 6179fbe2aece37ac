package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;

/**
 * Passes the link that the binder hands over, or its loss, on to the controller.
 */
class BluetoothStateReceiver implements ServiceBinder.BluetoothAdapterListener {

    @Override
    public void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter) {
        if (JHLSwiperController.mInstance != null) {
            JHLSwiperController.mInstance.setBluetoothAdapter(adapter);
        }
    }

    @Override
    public void onBluetoothAdapterDestroyed() {
        if (JHLSwiperController.mInstance != null) {
            JHLSwiperController.mInstance.setBluetoothAdapter(null);
        }
    }
}
