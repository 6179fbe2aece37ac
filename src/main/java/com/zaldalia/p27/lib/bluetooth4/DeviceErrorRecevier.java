/*
 * An abstract broadcast receiver that turns an error broadcast into an onDeviceError call carrying
 * the code, message and device address extras.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DeviceErrorRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The code falls back to 100 when its extra is absent, while a missing message or address
		// arrives as null.
		onDeviceError(intent.getIntExtra(DeviceService.EXTRA_ERROR_CODE, 100),
				intent.getStringExtra(DeviceService.EXTRA_ERROR_MESSAGE),
				intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS));
	}
	
	public abstract void onDeviceError(int errorCode, String errorMessage, String deviceAddress);

}
