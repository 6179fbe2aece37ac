/*
 * Unpacks a characteristic broadcast from DeviceService and hands it to the subclass's
 * onCharacteristic. It passes on the device address, the service and characteristic carried as
 * BTServiceProfile and BTCharacteristicProfile parcelables, and the status. The value passed on is
 * read from the delivered characteristic itself, and an absent status extra is passed as 0.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CharacteristicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String deviceAddress = intent
                .getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
        BTServiceProfile service = (BTServiceProfile) intent
                .getParcelableExtra(DeviceService.EXTRA_SERVICE);
        BTCharacteristicProfile chara = (BTCharacteristicProfile) intent
                .getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
        int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);

        onCharacteristic(deviceAddress, service.getService(),
                chara.getCharacteristic(), chara.getCharacteristic().getValue(),
                status);

    }

    public abstract void onCharacteristic(String deviceAddress,
            BluetoothGattService service, BluetoothGattCharacteristic chara,
            byte[] value, int status);

}
