/*
 * Unpacks a broadcast listing a service's characteristics: the device address, a serialized list
 * of characteristic profiles and the service profile. The list becomes BluetoothGattCharacteristic
 * objects through BTCharacteristicProfile.getCharacteristicList, and the address, unwrapped
 * service and list go to the subclass's onCharacteristicList.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class CharactertisticListReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String deviceAddress = intent
                .getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);

        // The extra is read as a raw ArrayList and handed over whole for conversion.
        ArrayList charsp = (ArrayList) intent
                .getSerializableExtra(DeviceService.EXTRA_CHARACTERISTICS);
        List<BluetoothGattCharacteristic> characteristics = BTCharacteristicProfile
                .getCharacteristicList(charsp);

        BTServiceProfile serviceProfile = (BTServiceProfile) intent
                .getParcelableExtra(DeviceService.EXTRA_SERVICE);

        onCharacteristicList(deviceAddress, serviceProfile.getService(),
                characteristics);

    }

    public abstract void onCharacteristicList(String deviceAddress,
            BluetoothGattService service,
            List<BluetoothGattCharacteristic> characteristics);

}
