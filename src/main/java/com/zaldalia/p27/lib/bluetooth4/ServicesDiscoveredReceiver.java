/*
 * Turns an ACTION_SERVICES_DISCOVERED broadcast back into plain GATT services, unwrapping each
 * BTServiceProfile in list order before handing them to the subclass.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Unpacks the address and the discovered services for subclasses.
 */
public abstract class ServicesDiscoveredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        ArrayList<BTServiceProfile> profiles = intent.getParcelableArrayListExtra(DeviceService.EXTRA_SERVICES);
        // Without the services extra, the subclass is still called with an empty list. The address
        // is null when that extra is absent.
        if (profiles != null) {
            for (BTServiceProfile profile : profiles) {
                services.add(profile.getService());
            }
        }
        onServicesDiscovered(intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS), services);
    }

    public abstract void onServicesDiscovered(String address, List<BluetoothGattService> services);
}
