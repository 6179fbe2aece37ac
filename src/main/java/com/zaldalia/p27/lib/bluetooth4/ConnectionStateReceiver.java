/*
 * Reads the device address and connection state from a broadcast and passes them to
 * onConnectionState. An absent state extra arrives as 0, which BlueService's handler acts on as
 * state 0.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ConnectionStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String deviceAddress = intent
                .getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
        int connectionState = intent.getIntExtra(DeviceService.EXTRA_STATE, 0);

        onConnectionState(deviceAddress, connectionState);
    }

    public abstract void onConnectionState(String deviceAddress,
            int connectionState);
}
