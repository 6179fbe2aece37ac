/*
 * Handler that turns message codes into seven abstract callbacks for a subclass to implement. Each
 * callback runs on the thread of the Looper the handler was built with. Senders post with
 * obtainMessage, as BlueToothUtil does with codes 1, 4 and 5.
 */
package com.cylalix.bluetooth.manage.abs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

/**
 * Routes the Bluetooth message codes to the callbacks: 1 found (obj the device), 2 connected,
 * 3 connect failed, 4 disconnected, 5 disconnecting, 6 connecting, 7 close Bluetooth.
 */
public abstract class BlueToothConnHandler extends Handler {

	public abstract void onBlueToothDevice_Found(BluetoothDevice result);

	public abstract void onBlueToothDevice_ConnectSuccess();

	public abstract void onBlueToothDevice_ConnectFail();

	public abstract void onBlueToothDevice_Disconnect();

	public abstract void onBlueToothDevice_Disconnecting();

	public abstract void onBlueToothDevice_Connecting();

	public abstract void onBlueToothDevice_CloseBluetooth();

	@Override
	public void handleMessage(Message msg) {
		// Codes outside 1 to 7 are dropped with no callback.
		switch (msg.what) {
			case 1:
				// Only code 1 reads obj; anything other than a BluetoothDevice there throws
				// ClassCastException.
				onBlueToothDevice_Found((BluetoothDevice) msg.obj);
				break;
			case 2:
				onBlueToothDevice_ConnectSuccess();
				break;
			case 3:
				onBlueToothDevice_ConnectFail();
				break;
			case 4:
				onBlueToothDevice_Disconnect();
				break;
			case 5:
				onBlueToothDevice_Disconnecting();
				break;
			case 6:
				onBlueToothDevice_Connecting();
				break;
			case 7:
				onBlueToothDevice_CloseBluetooth();
				break;
		}
	}
}
