package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Unpacks a descriptor broadcast from DeviceService into GATT objects for subclasses.
 */
public abstract class DescriptorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String btDeviceAddress = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		BTServiceProfile btServiceProfile = intent.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		BTCharacteristicProfile btCharacteristicProfile = intent.getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
		BTDescriptorProfile btDescriptorProfile = intent.getParcelableExtra(DeviceService.EXTRA_DESCRIPTOR);
		// A missing status extra reads as 0.
		int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, 0);
		// Reads the descriptor's value from the value extra.
		byte[] descriptorValue = intent.getByteArrayExtra(DeviceService.EXTRA_VALUE);
		// The value handed on is the descriptor's value from the broadcast; a
		// missing service, characteristic or descriptor extra throws a NullPointerException here.
		onDescriptor(btDeviceAddress, btServiceProfile.getService(), btCharacteristicProfile.getCharacteristic(),
				btDescriptorProfile.getDescriptor(), descriptorValue, status);
	}

	public abstract void onDescriptor(String btDeviceAddress, BluetoothGattService btService,
			BluetoothGattCharacteristic btCharacteristic, BluetoothGattDescriptor btDescriptor, byte[] recordValue,
			int status);

}
